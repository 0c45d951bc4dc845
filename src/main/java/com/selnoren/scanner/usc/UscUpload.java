/*
 * Uploads the stored person names to the speech recognizer as user words, at most about once an
 * hour. The singleton from get() owns one recognizer and registers itself as its listener.
 * checkAndUpload tests the stored time and a new-person flag, then loads the names and hands them
 * over on a background thread. The upload callback writes the key_upload_time preference again, so
 * that one key both throttles uploads and records their outcome.
 */
package com.selnoren.scanner.usc;

import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.USCError;
import cn.gardario.profession.USCRecognizer;
import cn.gardario.profession.USCRecognizerListener;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.P;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户词条上传、更新 更新 -> 词条改变 -> 间隔一定时间  -> 上传
 * USC在线词条热启动
 *
 */

public class UscUpload implements USCRecognizerListener{
	private final String TAG = UscUpload.class.getSimpleName();
	private static UscUpload mInst = null;
	private USCRecognizer mProfessionRecognizer = null;
	/**
	 * 3,600,000 ms is one hour; needUpdate compares the time since the stored upload time against
	 * it.
	 */
	private long UPLOAD_INTERVAL = 1000 * 3600;					//上传间隔，防止频繁更新、上传
	private long UPLOAD_DELAY = 1000 * 60 * 15;					//上传失败时额外回退的时间
	
	private UscUpload() {
		String apikey = "YOUR_USC_APP_KEY";
		mProfessionRecognizer = new USCRecognizer(App.get(), apikey);
		mProfessionRecognizer.setListener(this);
		mProfessionRecognizer.setRecordingDataEnable(true);
	}
	
	public static UscUpload get() {
		if (mInst == null){
			mInst = new UscUpload();
		}
		
		return mInst;
	}
	
	/**
	 * 检测是否需要上传
	 */
	public void checkAndUpload(){
		if (!needUpdate()) return;
		new Thread(){
			@Override
			public void run() {
				List<String> listPerson = loadUserName(); 
				if (!ArrayUtils.isEmpty(listPerson)){
					Map<Integer, List<String>> userData = new HashMap<Integer, List<String>>();
					// 1: 人名词条
					userData.put(1, listPerson);
					
					// Written before the upload, so a second call made while it runs fails the
					// interval test.
					P.putLong("key_upload_time", System.currentTimeMillis());
					mProfessionRecognizer.setUserData(userData);
				}
			}
		}.start();
	}
	
	/**
	 * 从数据库加载人名词条
	 */
	private List<String> loadUserName() {
		return DB.get().getAllName();
	}
	
	/**
	 * 检测是否需要更新
	 */
	private boolean needUpdate(){
		// With no stored time, the default 0 makes the difference the whole current epoch time, so
		// the first check passes if the flag allows.
		long lastUploadTime = P.getLong("key_upload_time", 0);
		return System.currentTimeMillis() - lastUploadTime > UPLOAD_INTERVAL
				&& P.getBoolean("key_have_new_person", true);
	}

	@Override
	public void onUpdateVolumn(double volumn) {
	}

	@Override
	public void onRecognizerStart() {
	}

	@Override
	public void onRecordingStop(ArrayList arg0) {
	}

	@Override
	public void onResult(String arg0, boolean arg1) {
	}

	@Override
	public void onEnd(USCError arg0) {
	}

	@Override
	public void onVADTimeout() {
	}

	@Override
	public void onUploadUserData(USCError err) {
		if (err == null){
			P.putLong("key_upload_time", System.currentTimeMillis());
		} else {
			
			if(!TextUtils.isEmpty(err.msg)){
				Log.i(TAG, err.msg);
			}
			
			// 3,600,000 + 900,000 = 4,500,000 ms. The stored time moves 75 minutes back, which
			// already exceeds the 60-minute interval, so the next checkAndUpload passes the time
			// test at once.
			long delayTime = UPLOAD_INTERVAL + UPLOAD_DELAY;
			P.putLong("key_upload_time", System.currentTimeMillis() - delayTime);
		}
	}
}
