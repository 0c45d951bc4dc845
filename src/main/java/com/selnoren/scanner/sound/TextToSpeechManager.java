/*
 * Wraps the platform TextToSpeech engine and reports through its own OnInitListener when setup has
 * ended, whether it succeeded or not. The constructor creates the engine only if some activity
 * answers the TTS data check intent. The platform then calls onInit, which records engine name,
 * language and readiness before notifying the listener. If no activity answers, or if the check
 * throws, the listener is told at once and isPrepared stays false.
 */
package com.selnoren.scanner.sound;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.selnoren.scanner.util.L;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

	/**
	 * Logs under the simple name of the platform class, "TextToSpeech".
	 */
	private final String TAG = TextToSpeech.class.getSimpleName();
	private TextToSpeech mTts;

	public final static String LOWER_VERSION = "str_lower_version";
	public final static String EMPTY = "str_empty";
	public final static String DEFAULT = "str_default";
	
	/**
	 * EMPTY marks an unknown value until onInit fills these in.
	 */
	private String engineName = EMPTY;
	private String engineLanguage = EMPTY;
	
	private boolean isPrepared = false;
	private OnInitListener mOnInitListener;

	public TextToSpeechManager(Context context, OnInitListener listener) {
		mOnInitListener = listener;
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent();
			intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			if (pm.queryIntentActivities(intent, 0).size() != 0) {
				init(context, listener);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// no tts engine is installed or the check failed
		mOnInitListener.onInit();
		
	}

	public void init(Context context, OnInitListener listener) {
		// The null check keeps a second call from creating another engine while one already
		// exists.
		if (mTts == null) {
			L.d(TAG, "mTts init");
			mTts = new TextToSpeech(context, this);
		} else {
			L.d(TAG, "unable to init ,mTts already exist");
		}
	}

	public void speak(String text) {
		if (mTts != null) {
			L.d(TAG, "mTts speak");
			// QUEUE_FLUSH drops any utterance still queued, so only the latest text is spoken;
			// nothing happens before the engine exists.
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	public void stop() {
		if (mTts != null) {
			mTts.stop();
		}
	}

	public void shutdown() {
		if (mTts != null) {
			mTts.shutdown();
		}
		// Clearing the reference lets init create a new engine later.
		mTts = null;
	}

	public void destroy() {
		if (mTts != null) {
			// Unlike shutdown, this first stops any speech in progress.
			mTts.stop();
			mTts.shutdown();
		}
		mTts = null;
	}

	@Override
	public void onInit(int status) {
		L.d(TAG, "mTts onInit");
		// mTts is checked because the callback can arrive after shutdown or destroy has cleared
		// it.
		if (status == TextToSpeech.SUCCESS && mTts != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){ // getDefaultEngine() is only called on FROYO and later
				if(mTts.getDefaultEngine() != null && !TextUtils.isEmpty(mTts.getDefaultEngine())){
					engineName = mTts.getDefaultEngine();
				}else{
					engineName = EMPTY;
				}
			}else{
				engineName = EMPTY;
			}
			
			
			if(mTts.getLanguage() != null && !TextUtils.isEmpty(mTts.getLanguage().toString())){
				engineLanguage = mTts.getLanguage().toString();
			}else{
				engineLanguage = EMPTY;
			}
			L.d(TAG, "engineLanguage " + engineLanguage);
			isPrepared = true;
		} else {
			L.d(TAG, "mTts init failed");
			isPrepared = false;
		}
		// The listener is notified on success and on failure alike, so callers must read
		// getIsPrepared to tell the two apart.
		mOnInitListener.onInit();
	}
	
	public String getEngineName() {
		// Null is replaced by EMPTY, so callers always get a non-null value.
		if (engineName == null) {
			engineName = EMPTY;
		}
		return engineName;
	}
	
	public String getEngineLanguage() {
		if (engineLanguage == null) {
			engineLanguage = EMPTY;
		}
		return engineLanguage;
	}
	
	public boolean getIsPrepared() {
		return isPrepared;
	}
	
	public interface OnInitListener {
		public void onInit();
	}
}
