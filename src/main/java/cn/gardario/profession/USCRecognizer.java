package cn.gardario.profession;

import android.content.Context;

import cn.gardario.asr.b;
import cn.gardario.asr.f;
import cn.gardario.asr.i;

import java.util.ArrayList;
import java.util.Map;

public class USCRecognizer implements i {
	private f recognizer;
	private USCRecognizerListener listener;
	private boolean isRecordingDataEnable = false;
	
	public USCRecognizer(Context context,String appKey) {
		recognizer = new f(context);
		if (appKey != null) {
			this.recognizer.a(appKey);
		}
		this.recognizer.a(this);
	}

	/**
	 * @return the Version of USC Recognizer 
	 */
	public static String getVersion() {
		return "1.2.0";
	}

	public void cancel() {
		this.recognizer.d();
	}
	
	@Override
	public void onCancel() {
		
	}
	
	@Override
	public void onEnd(int error) {
		if (listener != null) {
			listener.onEnd(b.c(error));
		}
	}
	
	@Override
	public void onRecordingStart() {
		if (listener != null) {
			listener.onRecognizerStart();
		}
	}
	
	@Override
	public void onRecordingStop(ArrayList bytes) {
		if (isRecordingDataEnable && listener != null) {
			listener.onRecordingStop(bytes);
		}
	}
	
	@Override
	public void onResult(String result, boolean isLast) {
		if (listener != null) {
			listener.onResult(result, isLast);
		}
	}

	@Override
	public void onUpdateVolumn(double volume) {
		if (listener != null) {
			listener.onUpdateVolumn(volume);
		}
	}
	
	@Override
	public void onUploadUserData(int error) {
		if (listener != null) {
			listener.onUploadUserData(b.c(error));
		}
	}
	
	@Override
	public void onVADTimeout() {
		if (listener != null) {
			listener.onVADTimeout();
		}
	}

	/**
	 * Set listener to receive callback information.
	 * 
	 * @param listener
	 *            a listener receiving information
	 */
	public void setListener(USCRecognizerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Enable or disable the recording data.
	 * 
	 * @param isRecordingDataEnable
	 *            true to enable the recording data
	 */
	public void setRecordingDataEnable(boolean isRecordingDataEnable) {
		this.isRecordingDataEnable = isRecordingDataEnable;
	}
	
	/**
	 * Set user data before start recognizing.
	 * 
	 * @param userData
	 *            an Object relative to user
	 */
	public void setUserData(Map userData) {
		this.recognizer.a(userData);
	}

	public void start() {
		this.recognizer.a(isRecordingDataEnable);
		this.recognizer.b();
	}

	public void stop() {
		this.recognizer.c();
	}

}
