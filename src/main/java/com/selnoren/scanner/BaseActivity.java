/*
 * Base class for screens: its lifecycle callbacks report to analytics and to App's background
 * tracking. It also offers helpers for the shared preferences file, toasts, screenshots, and
 * stream and bitmap cleanup. onPause registers the activity with App.onBackground, onResume
 * removes it through onForeground, and onDestroy removes it through onFinish. A subclass that
 * overrides these must call super to stay tracked.
 */
package com.selnoren.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.selnoren.scanner.track.IEvent;
import com.selnoren.scanner.util.ImageTool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.OutputStream;

public class BaseActivity extends Activity implements IEvent 
{
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		App.get().onForeground(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		// From here the activity counts as backgrounded, so if it stays paused past App's delay,
		// App's handler calls finish() on it.
		App.get().onBackground(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		App.get().onFinish(this);
	}

	/**
	 * All preference helpers here use the same "selnoren_setting" file that App reads the login
	 * values from.
	 */
	protected boolean getSharePreference(String key, boolean defValue){
		
		SharedPreferences sharedPreferences= getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE); 
		return sharedPreferences.getBoolean(key, defValue);
	}
	
	protected void editIBooleanPreference(String key, boolean value){
		
		SharedPreferences sharedPreferences= getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit() writes synchronously on the calling thread, and its success flag is ignored;
		// the other edit helpers below work the same way.
		editor.commit();
	}
	
	protected void shortToast(int strId){
		// Throws IllegalStateException off the main thread instead of posting the toast there;
		// longToast below makes no such check.
		if (Thread.currentThread() != getMainLooper().getThread()) {
			throw new IllegalStateException("you must call this method in ui thread");
		}
		Toast.makeText(getApplicationContext(), strId, Toast.LENGTH_SHORT).show();
	}
	
	protected void shortToast(String msg){
		if (Thread.currentThread() != getMainLooper().getThread()) {
			throw new IllegalStateException("you must call this method in ui thread");
		}
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	protected void longToast(int strId){
		Toast.makeText(getApplicationContext(), strId, Toast.LENGTH_LONG).show();
	}
	
	// 不做任何处理
	protected void topToast(int strId) {
	}
	
	protected void editPreference(String itemValue, String key){
		
		SharedPreferences sharedPreferences= getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, itemValue);
		editor.commit();
	}
	
	protected void editIntPreference(int itemValue, String key){

		SharedPreferences sharedPreferences= getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, itemValue);
		editor.commit();
	}
	
	protected String getPreferenceValue(String key){
		SharedPreferences sharedPreferences= getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE); 
		return sharedPreferences.getString(key, null);
	}
	
	protected int getIntPreferenceValue(String key){
		
		SharedPreferences sharedPreferences= getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE); 
		// Missing keys read as 0 here and as null in getPreferenceValue, so a stored 0 cannot be
		// told apart from an absent key.
		return sharedPreferences.getInt(key, 0);
	}
	
	protected Bitmap getScreenShot(int layoutRootResid) {
		// The content view bitmap holds no title bar or status bar, so it is the screenshot as it
		// is; no rows are removed from it.
		return ImageTool.loadBitmapFromView(findViewById(android.R.id.content));
	}

	protected void recycledBitmap(Bitmap bitmap) {
		// Null and already recycled bitmaps are skipped, so calling this more than once on the
		// same bitmap does nothing further.
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
	
	protected void closeOutputStream(OutputStream stream) {
		if(stream != null){
			try {
				stream.close();
			} catch (IOException e) {
				// A failed close is only printed, and the caller gets no error.
				e.printStackTrace();
			}
		}
	}
	
}
