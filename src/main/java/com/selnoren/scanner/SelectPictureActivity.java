/*
 * Opens the system image picker as soon as it is created and turns the result into a file path,
 * resolving content URIs through MediaStore. If the picked image passes isImageOk and the
 * recognition engine initialises, the incoming intent's extras plus 'card_path' go to
 * CardDealActivity. A cancel, a failure or Back goes through backToPrevious, which returns to the
 * preview or contact detail screen depending on the 'select_from_preview' extra.
 */
package com.selnoren.scanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.engine.RecogEngine;
import com.selnoren.scanner.util.L;

public class SelectPictureActivity extends BaseActivity{

	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final String TAG = SelectPictureActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gotoGallery();
	}
	
	@Override
	public void onBackPressed() {
		backToPrevious();
	}
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_PICK_IMAGE:
				if (resultCode == Activity.RESULT_OK)
				{
					if (null != data)
					{
						Uri uri = data.getData();
						String picPath = null;
						boolean isImgOk = false;

						if (uri != null)
						{
							L.i(TAG, "uri=" + uri);
							picPath = getPicturePath(uri);
							isImgOk = isImageOk(picPath);
						}
						
						L.i(TAG, "onActivityResult.picPath=" + picPath);
						
						// picPath stays null when the URI is null or MediaStore has no row, and
						// isImageOk also rejects empty paths, so either check sends the user back
						// with a toast.
						if (!isImgOk || picPath == null)
						{
							longToast(R.string.pic_unsatisfied);
							backToPrevious();
						}
						else
						{
							// 设置图片的路径
							Intent intent = new Intent(getIntent());
							// The intent was copied from the incoming one, so extras such as
							// 'select_from_preview' travel on to the next screen.
							intent.putExtra("card_path", picPath);
							
							// 初始化识别引擎
							RecogEngine engine = RecogEngine.getInstance();
							// On init failure, break leaves the switch after backToPrevious has
							// already started the previous screen and finished this one.
							if (!engine.engInit(0, 0, 0, 0))
							{
								shortToast(R.string.pa_initeng_fail);
								backToPrevious();
								break;
							}
							
							intent.setClass(this, CardDealActivity.class);
							startActivity(intent);
							finish();
						}
					}
					else
					{
						backToPrevious();
					}
				}
				else
				{
					backToPrevious();
				}
				break;
			default:
				L.e(TAG, "SelectPicture Wrong switch case!");
				break;
		}
	}
	
	private void gotoGallery()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			longToast(R.string.selpic_nopicsoftwareexception_protext);
			backToPrevious();
		}
	}
	
	private String getPicturePath(Uri uri)
	{
		String picPath = null;
		// file: URIs already carry the path; other URIs are looked up for the DATA column, and a
		// missing row returns null.
		if (uri.toString().startsWith("file"))
			picPath = uri.getPath();
		else
		{
			// 读取Android默认imagecollect里的图片
			Cursor myCursor = MediaStore.Images.Media.query(getContentResolver(), uri, new String[]{MediaStore.Images.Media.DATA});
			if ((myCursor != null) && (myCursor.moveToFirst()))
			{					 // 获取正确的原图路径
				picPath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				L.i(TAG, "picPath ==> " + picPath);
			}
			if (myCursor != null)
				myCursor.close();
		}
		return picPath;
	}
	
	// 判断图片是否满足要求的分辨率和识别的图片大小
	private boolean isImageOk(String pathName)
	{
		boolean isImgSatisfied = true;
		// PNG files are refused by extension alone, before any decoding.
		if (TextUtils.isEmpty(pathName) || pathName.toLowerCase().endsWith(".png"))
		    isImgSatisfied = false;
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; //只取图片大小
			BitmapFactory.decodeFile(pathName, options);
			
			// w is the long side and h the short side, so orientation does not matter. The image
			// needs a long side of at least 960, a short side of at least 576 and more than
			// 552,960 pixels: 1280x720 passes with 921,600, while 960x576 fails because its
			// 552,960 is not above the limit. Unreadable bounds come back as -1 and fail.
			int w = Math.max(options.outHeight, options.outWidth);
			int h = Math.min(options.outHeight, options.outWidth);
			int pixel = 640 * 864;
			int realPixel = options.outHeight * options.outWidth;
			L.d(TAG, "w:" + w + ",h:" + h + ",mimeType:" + options.outMimeType);
			if (w < 640 * 1.5 || h < 384 * 1.5
					|| realPixel <= pixel)
			    isImgSatisfied = false;
			else
			    isImgSatisfied = true;
		}

		return isImgSatisfied;
	}
	
	private void backToPrevious() {
		// Copies the current intent so its extras go back with the user, then finishes so this
		// screen leaves the back stack.
		Intent intent = new Intent(getIntent());
		// 从预览界面进入则回到预览界面，否则回到名片详情界面
		if(intent.hasExtra("select_from_preview")){
			intent.setClass(this, PreviewActivity.class);
		}else{
			intent.setClass(this, ContactDetailActivity.class);
			intent.putExtra("detail_host_page", 0);
		}
		
		startActivity(intent);
	    finish();
	}
}
