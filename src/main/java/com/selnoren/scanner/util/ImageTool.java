/*
 * Static helpers move image data between Bitmap objects, packed int pixel arrays and raw byte
 * buffers, and also crop, rotate, scale, merge, save and decode images at a reduced size. Byte
 * buffers use one of two layouts: one gray byte per pixel (getGrayData,
 * getGrayPicturePixelsFromCRaw, rotate(byte[])) or three bytes per pixel in blue, green, red order
 * (getRGBData, read back by getPixelsFromRgb). resizeBitmap uses getDecodeOpts to read only the
 * image bounds first, then decodes once with a power-of-two sample size. saveBitmap, and
 * bmpToByteArray when asked, recycle the bitmap passed in.
 */
package com.selnoren.scanner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTool {
	
	private static final String TAG = "ImageTool";
	
	/**
	 * Treats the input as a binary mask with one byte per pixel: only a byte of exactly 0xff
	 * becomes an opaque white pixel, and every other value, 0xfe included, becomes opaque black.
	 */
	public static int[] rawToPixels(byte[] data) {
		int len = data.length;
		int[] pixels = new int[len];
		for (int i = 0; i < len; i++) {
			if (data[i] == (byte) 0xff) {
				pixels[i] = 0xffffffff;
			} else {
				pixels[i] = 0xff000000;
			}
		}
		return pixels;
	}

	/**
	 * srcPts: 四个点
	 */
	public static final Bitmap cropBitmap(Bitmap bm, int width, int height, float[] srcPts) {
		// Returns null for a missing bitmap or a non-positive size instead of letting createBitmap
		// throw.
		if (bm == null || width <= 0 || height <= 0)
			return null;
		L.d(TAG, "height=" + height + ",width=" + width);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Matrix matrix = new Matrix();
		// srcPts must hold eight floats, x,y pairs in top-left, top-right, bottom-right,
		// bottom-left order, because setPolyToPoly maps them in that order onto the output
		// corners, so the quadrilateral is stretched to fill width by height.
		matrix.setPolyToPoly(srcPts, 0,
				new float[] { 0F, 0F, width, 0F, width, height, 0F, height }, 0, 4);
		canvas.drawBitmap(bm, matrix, null);
		return result;
	}

	/**
	 * Weights red, green and blue by 0.299, 0.587 and 0.114 and ignores alpha, giving one byte per
	 * pixel in row order.
	 */
	public static final byte[] getGrayData(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		
		final int h = bitmap.getHeight();
		final int w = bitmap.getWidth();
		
		final byte[] data = new byte[h * w];
		
		int[] pixels = new int[data.length];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {

			float r = (0x000000ff & (pixels[i] >> 16)) * 0.299f;
			float g = (0x000000ff & (pixels[i] >> 8)) * 0.587f;
			float b = (0x000000ff & pixels[i]) * 0.114f;
			// The cast keeps only the low 8 bits, so bright values come out negative (200 becomes
			// -56), and readers must mask with 0xff as getGrayPicturePixelsFromCRaw does.
			data[i] = (byte) (r + g + b);
		}
		return data;
	}

	public static final byte[] getRGBData(Bitmap bm) {
		L.v(TAG, "getRGBData");
		// A 2x1 bitmap gives 6 bytes. Null is returned for a null or recycled bitmap, and also
		// when either buffer cannot be allocated.
		if (bm == null || bm.isRecycled())
			return null;
		byte[] data;
		try {
			int h = bm.getHeight();
			int w = bm.getWidth();
			L.v(TAG, "getRGBData-->w=" + w + ",h=" + h);
			int[] pixels = new int[h * w];
			bm.getPixels(pixels, 0, w, 0, 0, w, h);
			data = new byte[h * 3 * w];
			int offset = 0;
			for (int pixel : pixels) {
				data[offset++] = (byte) (0x000000ff & pixel);
				data[offset++] = (byte) (0x000000ff & (pixel >> 8));
				data[offset++] = (byte) (0x000000ff & (pixel >> 16));
			}
		} catch (OutOfMemoryError e) {
			data = null;
		}
		return data;
	}

	/**
	 * Height is fixed at width*3/5 with integer division. Width 500 gives h 300, so rgb needs at
	 * least 500*3*300 = 450000 bytes or null is returned; any extra bytes are ignored.
	 */
	public static final int[] getPixelsFromRgb(byte[] rgb, int width) {
		L.d(TAG, "getPixelsFromRgb");
		if (rgb == null) {
			L.w(TAG, "getPixelsFromRgb: EMPTY!");
			return null;
		}
		int h = width * 3 / 5;
		L.d(TAG, "getPixelsFromRgb: " + rgb.length + ",w=" + width + ",h=" + h);
		if (rgb.length == 0 || rgb.length % 3 != 0 || rgb.length < width * 3 * h)
			return null;
		int[] pixels = new int[width * h];
		for (int i = 0, offset = 0; i < pixels.length;) {
			// Shifting left, masking with 0x1fe and shifting back equals rgb&0xff; the later
			// shifts by 7 and 15 put the second byte in bits 8-15 and the third in bits 16-23, so
			// the first byte lands in the blue position, matching getRGBData's order.
			int r = (rgb[offset++] << 1) & 0x1fe;
			r >>= 1;
			int g = (rgb[offset++] << 1) & 0x1fe;
			g <<= 7;
			int b = (rgb[offset++] << 1) & 0x1fe;
			b <<= 15;
			pixels[i++] = 0xff000000 | b | g | r;
		}
		return pixels;
	}

	public static int[] getGrayPicturePixelsFromCRaw(byte[] data) {
		int length = data.length;
		int[] pixels = new int[length];
		for (int i = 0; i < length; i++) {
			// Masking stops bytes above 127 from sign-extending before the gray value is copied
			// into red, green and blue.
			int temp = data[i] & 0xff;
			pixels[i] = 0xff000000 | temp << 16 | temp << 8 | temp;
		}
		return pixels;
	}

	// 按行倒序，上下翻转
	public static int[] rotatePixels(int[] inverseData, int width, int height) {
		int len = inverseData.length;
		int[] rightData = new int[len];
		// Whole rows of width ints are copied, so with height 3 source rows 2, 1, 0 land at 0, 1,
		// 2; ints past width*height stay 0.
		for (int i = height - 1, j = 0; i >= 0; i--, j++)
			System.arraycopy(inverseData, i * width, rightData, j * width,
					width);
		return rightData;
	}

	/**
	 * 旋转图片
	 * */
    public static Bitmap rotate(Bitmap b, int degrees) {  
        // Returns the input unchanged when degrees is 0 or the bitmap is null or recycled;
        // otherwise returns a filtered copy rotated about its centre, and the original is not
        // recycled here.
        if (degrees != 0 && b != null && !b.isRecycled()) {  
            Matrix m = new Matrix();  
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);  
            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);  
            if (b != b2) {  
                b = b2;  
            }  
        }  
        return b;  
    }
    
    /**
     * 将byte数据顺时针旋转90度
     * */
    public static byte[] rotate(byte[] src, int srcW, int srcH) {
    	// Returns null for null input; src must hold at least srcW*srcH bytes.
    	byte[] dst = null;
        if (src != null) {
            dst = new byte[srcW * srcH];
            for(int i = 0; i < srcW; i++) {
            	for(int j = 0; j < srcH; j++) {
            		// The output is srcH wide and srcW tall. With srcW 3 and srcH 2, dst[0] =
            		// src[3]: the bottom-left source byte becomes top-left.
            		dst[i * srcH + j] = src[(srcH - 1 - j) * srcW  + i];
            	}
            }
        }
        return dst;
    }

	/**
	 * 合并两张图
	 * */
	public static Bitmap mergeBitmap(Bitmap bmp1, Bitmap bmp2) {
		// Neither bitmap may be null; the strip beside the narrower one is left unpainted.
		int h = bmp1.getHeight() + bmp2.getHeight();
		int w = Math.max(bmp1.getWidth(), bmp2.getWidth());
		Bitmap bit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bit);
		canvas.drawBitmap(bmp1, 0, 0, null);
		canvas.drawBitmap(bmp2, 0, bmp1.getHeight(), null);
		return bit;
	}


    /**
     * 为截取图片的缩略图指定新的宽高 
     * bitmap  源图
     */
    public static Bitmap getScaleBitmap(Bitmap bitmap) {  
    	  
        // Separate x and y factors force a 100x100 result, so aspect ratio is not kept; a 400x200
        // source gets factors 0.25 and 0.5.
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
          
        //定义预转换成的图片的宽度和高度  
        int newWidth = 100;  
        int newHeight = 100; 
        
        //计算缩放率，新尺寸除原始尺寸 
        float scaleWidth= ((float) newWidth) / width;  
        float scaleHeight= ((float) newHeight) / height; 
        
        //创建操作图片用的matrix对象  
        Matrix matrix = new Matrix();  
          
        //缩放图片动作  
        matrix.postScale(scaleWidth, scaleHeight);  
          
		//最终生成 
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);  
    }  

    public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = null;
		// A view that has not been measured has zero size, which createBitmap cannot take.
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0)
			return b;
		b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Laying the view out at the origin makes draw() render it from the bitmap's top-left
		// corner.
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(c);
		return b;
	}

	public static void saveBitmap(Bitmap bm, String filePath) {
		if (TextUtils.isEmpty(filePath))
			return;
		// filePath is a name resolved under Constants.PIC_PATH_IN_SDCARD, not a full path; JPEG
		// quality is 100.
		File file = new File(Constants.PIC_PATH_IN_SDCARD, filePath);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// 刷新此缓冲区的输出流
			bos.flush();
		} catch (OutOfMemoryError e) {
			// 内存不足时放弃保存
		} catch (Exception e) {
			L.e(TAG, e.getMessage());
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The bitmap is recycled whether writing succeeded or failed, so callers must not use
			// it afterwards; an empty name returns earlier and leaves it intact.
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}

		}
	}

	/**
	 * Returns null for an empty path or a missing or unreadable file; the size is reduced only by
	 * a power of two, not scaled exactly to the maximum.
	 */
	public static Bitmap resizeBitmap(String imagePath, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imagePath)) {
			File f = new File(imagePath);
			if (f.exists() && f.canRead()) {
				BitmapFactory.Options opts = getDecodeOpts(maxWidth, maxHeight, imagePath);
				bitmap = BitmapFactory.decodeFile(imagePath, opts);
			}
		}
		return bitmap;
	}



	/**
	 * Long side is compared with long side, so orientation does not matter. The loop keeps halving
	 * while both ratios round to 2 or more, i.e. while each ratio is at least 1.5. For example,
	 * 800x600 requested from 3264x2448 gives 4.
	 */
	public static BitmapFactory.Options getDecodeOpts(int reqWidth, int reqHeight, String imagePath) {
		BitmapFactory.Options options = null;
		if (!TextUtils.isEmpty(imagePath)) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
			// outHeight.
			BitmapFactory.decodeFile(imagePath, options);

			int w = Math.max(reqWidth, reqHeight);
			int h = Math.min(reqWidth, reqHeight);
			float ww = Math.max(options.outWidth, options.outHeight);
			float hh = Math.min(options.outWidth, options.outHeight);
			if (w * h >= ww * hh) {
				options.inSampleSize = 1;
			} else {
				int inSampleSize = 1;
				// Each pass halves both sides and doubles the sample size: for 3264x2448 against
				// 800x600, 4.08 rounds to 4, giving 2; 2.04 rounds to 2, giving 4; 1.02 rounds to
				// 1 and the loop stops.
				while (Math.round(ww / w) > 1.2f && Math.round(hh / h) > 1.2f) {
					ww /= 2;
					hh /= 2;
					inSampleSize <<= 1;
				}
				options.inSampleSize = inSampleSize;
			}
			// Cleared so the same options decode real pixels when passed back to BitmapFactory.
			options.inJustDecodeBounds = false;
		}
		return options;
	}

	/**
	 * Same rule as the file-path version; for example, 800x600 from 3264x2448 gives 4.
	 */
	public static BitmapFactory.Options getDecodeOpts(int requestWidth, int requestHeight, byte[] jpegData) {
		BitmapFactory.Options opts = null;
		// Null or empty data yields null options.
		if (jpegData != null && jpegData.length != 0) {
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true; // 只加载size信息，不加载bitmap
			BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);
			int w = Math.max(requestWidth, requestHeight);
			int h = Math.min(requestWidth, requestHeight);
			float ww = Math.max(opts.outWidth, opts.outHeight);
			float hh = Math.min(opts.outWidth, opts.outHeight);
			if (w * h >= ww * hh) {
				opts.inSampleSize = 1;
			} else {
				int inSampleSize = 1;
				while (Math.round(ww / w) > 1.2f && Math.round(hh / h) > 1.2f) {
					ww /= 2;
					hh /= 2;
					inSampleSize <<= 1;
				}
				opts.inSampleSize = inSampleSize;
			}
			opts.inJustDecodeBounds = false;
		}
		return opts;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable must have a positive intrinsic size, since createBitmap rejects zero or
		// negative dimensions; opaque drawables get RGB_565 because they need no alpha.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// Bitmap → Drawable
	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		// The app's Resources let the drawable scale by display density.
		return new BitmapDrawable(App.get().getResources(), bitmap);
	}
	
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // Recycling here is safe because the JPEG bytes are already in the stream.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
	
	public static final boolean isFileBitmap(String path){
		boolean ret =false;
		if(!TextUtils.isEmpty(path)){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Only the header is read, so no pixels are allocated; decoders report no positive
			// size for data they cannot read.
			BitmapFactory.decodeFile(path, options);
			if(options.outHeight >0 && options.outWidth >0)
				ret =true;
		}
		return ret;
	}
}
