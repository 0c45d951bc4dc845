/*
 * Shows a full-screen hint image in a dialog the first time a given key is used, and records in
 * shared preferences that it has been shown. DisplayHelp is a lazily created singleton reached
 * through get().
 */
package com.selnoren.scanner.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selnoren.scanner.R;

public class DisplayHelp {

	private static DisplayHelp thiz = null;
	
	public static synchronized DisplayHelp get(){
		if(thiz == null){
			thiz = new DisplayHelp();
		}
		return thiz;
	}
	
	public void displayHelp(Context context, final String key, boolean isNoTitle, int drawableId){
		displayHelp(context, key, isNoTitle, drawableId, null);
	}
	
	/**
	 * The stored flag defaults to true, so a key never saved counts as unseen. It is set false
	 * right after the dialog is shown, so the hint appears once per key even if dismissed at once.
	 */
	public void displayHelp(Context context, final String key, boolean isNoTitle,int drawableId,DialogInterface.OnDismissListener listener){
		SharedPreferences mSp = context.getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		boolean mIsFirstTime = mSp.getBoolean(key, true);
		if(mIsFirstTime){
			final AlertDialog dialog = new AlertDialog.Builder(context).create();	
			Window window_dialog = dialog.getWindow();
			// Window features must be requested before the dialog is shown, which is why this step
			// comes before show().
			if(isNoTitle){
				window_dialog.requestFeature(Window.FEATURE_NO_TITLE);
				window_dialog.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			}
			if(listener != null){
				dialog.setOnDismissListener(listener);
			}
			dialog.show();
			// Layout and content are set only after show(), and tapping the image is the way to
			// dismiss the dialog.
			window_dialog.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window_dialog.setContentView(R.layout.preview_activity_hint_dialog);
			ImageView mHintImage = (ImageView)window_dialog.findViewById(R.id.preview_activity_hint);
			mHintImage.setBackgroundResource(drawableId);
			mHintImage.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			SharedPreferences.Editor editor = mSp.edit();
			//设置非第一次启动 
			editor.putBoolean(key, false);
			editor.commit();
		}
	}
	
}
