/*
 * Answers a WX request for content with a picture. It loads the image file named in its launch
 * intent and copies it into an RGB_565 bitmap. From that it builds a 640x372 image and a 150x90
 * thumbnail, both PNG-encoded, and sends them back through the app-wide WX API in a
 * GetMessageFromWX response that carries the request's transaction. It then finishes the activity
 * stored in FinishActivityUtil and itself, all within onCreate.
 */
package com.selnoren.scanner.wxapi;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.selnoren.scanner.App;
import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.util.FinishActivityUtil;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;

public class SendToWxActivity extends BaseActivity {
	private Bundle wxBundle;
	private Bitmap bitmap;
	private String mPicAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// wx_bundle is the key WXEntryActivity fills with its own launch extras; getTransaction
		// rebuilds the request from this bundle.
		wxBundle = getIntent().getBundleExtra("wx_bundle");
		mPicAddress = getIntent().getStringExtra("wx_pic_path");
    	
    	WXImageObject image = new WXImageObject();
    	// wx_pic_path must name a decodable image, since decodeFile returns null otherwise and the
    	// getWidth call below would then throw.
    	Bitmap mBigBitmap = BitmapFactory.decodeFile(mPicAddress);
    	
    	bitmap = Bitmap.createBitmap(mBigBitmap.getWidth(), mBigBitmap.getHeight(),
				Bitmap.Config.RGB_565);
    	
    	// Copy the decoded picture into an RGB_565 bitmap pixel by pixel
    	for(int i = 0 ;i< mBigBitmap.getWidth(); i++){
    		// Copies column by column, so a 1000x600 picture takes 600,000 getPixel/setPixel
    		// pairs.
    		for (int j = 0 ;j< mBigBitmap.getHeight(); j++){
    			bitmap.setPixel(i, j, mBigBitmap.getPixel(i, j));
    		}
    	}
    	
    	if(!mBigBitmap.isRecycled()){
    		mBigBitmap.recycle();
    	}
    	
    	Bitmap fullSizeBitmap = bitmap;
    	// The size is fixed whatever the aspect ratio; for example, 1280x744 is halved on both
    	// axes. This scaled copy stays in the bitmap field after the full-size one is recycled.
    	bitmap = Bitmap.createScaledBitmap(bitmap, 640, 372, true);
    	
    	image.imageData = bmpToByteArray(bitmap,false); 
    	WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = image;
    	
    	// The thumbnail is scaled from the 640x372 copy, and bmpToByteArray recycles it once it is
    	// encoded.
    	Bitmap tempBmp = Bitmap.createScaledBitmap(bitmap, 150, 90, true);

    	if(!fullSizeBitmap.isRecycled()){
    		fullSizeBitmap.recycle();
    	}

    	msg.thumbData = bmpToByteArray(tempBmp,true);

    	GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        resp.transaction = getTransaction();
        resp.message = msg;
        App.get().getWXapi().sendResp(resp);

        // Closes the activity registered with FinishActivityUtil.setActivity, which
        // WXEntryActivity does before launching its next screen, and then closes this one.
        FinishActivityUtil.getActivity().finish();
        finish();
	}
	
	private String getTransaction() {
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(wxBundle);
		return req.transaction;
	}
	
	/**
	 * PNG-encodes bmp into a byte array. needRecycle frees bmp after encoding, so callers pass
	 * false for a bitmap they still keep. A failing close is ignored because the bytes have
	 * already been copied out.
	 */
	private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	bmp.compress(CompressFormat.PNG, 100, output);
    	if (needRecycle) {
    		bmp.recycle();
    	}
    	
    	byte[] result = output.toByteArray();
    	try {
    		output.close();
    	} catch (Exception e) {
    	}
    	
    	return result;
    }
}
