package com.selnoren.scanner.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.selnoren.scanner.util.L;

/**
 * One-shot preview callback: the next preview frame (NV21 bytes) is sent to the handler set with
 * setHandler, as a message whose what is the given code and whose obj is the byte[]. The handler is
 * dropped after one frame, so every frame has to be requested again.
 */
public final class PreviewCallback implements Camera.PreviewCallback {

	private static final String TAG = "PreviewCallback";

	private Handler mHandler;
	private int mMessage;

	public void setHandler(Handler handler, int message) {
		mHandler = handler;
		mMessage = message;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Handler handler = mHandler;
		if (handler != null) {
			Message.obtain(handler, mMessage, data).sendToTarget();
			mHandler = null;
		} else {
			L.d(TAG, "Got preview callback, but no handler for it");
		}
	}
}
