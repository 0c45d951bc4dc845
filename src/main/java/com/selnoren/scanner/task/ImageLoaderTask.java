/*
 * Decodes an image file from local storage on a background thread, shrunk by its height, and
 * passes the bitmap with the caller's tag to a listener on the main thread. Decoded bitmaps go
 * into an LRU cache of about 4 MB that every task shares, keyed by file path. A later request for
 * the same path reuses the cached bitmap. Passing a third parameter evicts the cached entry first,
 * so the file is decoded again.
 */
package com.selnoren.scanner.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;

import java.io.File;
import java.io.IOException;

public class ImageLoaderTask extends BaseAsyncTask<Object, Object, Bitmap> {

    private int CONTACT_ITEM_IMG_HEIGHT = 60;
    private String mUrl;
    private Object mTag;
    private OnImageLoadListener mImageLoadListener;
    private static LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(
            4 * 1024 * 1024) {
        // Cache entries are weighed in bytes to match the 4 MB limit. On platform versions without
        // Bitmap.getByteCount, the NoSuchMethodError is swallowed and each bitmap counts as 256
        // KB.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            int byteCount = 256 * 1024;

            try {
                byteCount = value.getByteCount();
            } catch (NoSuchMethodError e) {

            }

            return byteCount;
        }

    };

    public interface OnImageLoadListener {
        public void onImageLoad(Object tag, Bitmap bitmap);
    }

    public ImageLoaderTask(OnImageLoadListener imageLoadListener) {
        super();
        mImageLoadListener = imageLoadListener;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        mUrl = (String) params[0];
        mTag = params[1];
        // Any third argument, whatever its value, forces a fresh decode by dropping the cached
        // bitmap for this path.
        if (params.length > 2 && mLruCache.get(mUrl) != null) {
            mLruCache.remove(mUrl);
        }
        Bitmap img = null;
        try {
            img = loadImageFromSdcard(mUrl);
        } catch (IOException e) {
            L.e("ImageLoaderTask", mUrl + e.toString());
        }
        return img;
    }
    
    @Override
    protected void onPostExecute(Bitmap result) {
    	super.onPostExecute(result);
    	// Called even when the result is null (missing file, no storage, failed decode), so the
    	// listener must handle a missing image.
    	mImageLoadListener.onImageLoad(mTag, result);
    }

    private Bitmap loadImageFromSdcard(String url) throws IOException {
        if (TextUtils.isEmpty(url) || !new File(url).exists()) {
            return null;
        }
        Bitmap bitmap = mLruCache.get(url);

        if (bitmap == null) {
            if (!Env.isSdCardAvailable()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions without allocating pixels; a zero width or
            // height means the file could not be read as an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            float realWidth = options.outWidth;
            float realHeight = options.outHeight;
            if (realWidth == 0 || realHeight == 0) {
                return null;
            }
            // Truncated ratio of the image height to the 60-pixel target: a 600-pixel-tall image
            // gives 10, and one 50 pixels tall gives 0, which is raised to 1 so the image is
            // decoded at full size.
            int scale = (int) (realHeight / CONTACT_ITEM_IMG_HEIGHT);
            if (scale <= 0) {
                scale = 1;
            }
            options.inSampleSize = scale;

            L.d("img load scale : ", scale, " : ", url);

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(url, options);
            try {
                // LruCache.put throws on a null value, so a decode that returned null ends here as
                // a null result instead of being cached.
                mLruCache.put(url, bitmap);
            } catch (Exception e) {
                return null;
            }

        }

        return bitmap;
    }

}
