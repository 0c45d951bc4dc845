package com.selnoren.scanner.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Callback for auto focus.
 */
public class AutoFocusCallback implements Camera.AutoFocusCallback {
  private static final String TAG = "AutoFocusCallback";

  /**
   * Delay before the handler gets the next focus message. 50+3000 gives 3050 ms between one focus
   * result and the next request.
   */
  private static final long AUTOFOUCS_INTERVAL_MS = 50+3000 ;

  /** The auto-focus message sent to the Handler specified by {@link #setHandler}. */
  private Handler mHandler;
  private int mMessage;
  
  /*
   * 当前是否正在对焦?
   */
  private boolean isFocusing = false;

  public void setHandler(Handler handler, int message) {
    mHandler = handler;
    mMessage = message;
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    // With no handler, no further focus message is posted, so the repeated focusing stops. The
    // focusing flag is still cleared below.
    if (mHandler != null) {
      Message msg = mHandler.obtainMessage(mMessage);
      // Simulate continuous autofocus by sending a focus message every
      // AUTOFOUCS_INTERVAL_MS milliseconds.
      
      mHandler.sendMessageDelayed(msg, AUTOFOUCS_INTERVAL_MS);
    } else {
      Log.d(TAG, "Got auto callback, but no handler for it");
    }
    setFocusing(false);
  }
  
  public void setFocusing(boolean isfocus){
	  this.isFocusing = isfocus;
  }
  
  public boolean getFocusing(){
	  return this.isFocusing;
  }
  
}
