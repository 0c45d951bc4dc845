/*
 * Shows a FrameLayout as its own window through WindowManager, like a toast that can take touches.
 * show adds the view using getWmParams, which subclasses override, and can schedule hide after a
 * delay. hide cancels that delay, removes the window and calls the dismiss listener. The same
 * parameters are applied again when the view attaches.
 */
package com.selnoren.scanner.widget.toast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ClickableToast extends FrameLayout {
	
    protected WindowManager mWindowManager;
    private Runnable mAutoHideAction;
    private OnDismissListener mOnDismissListener;
    
	public ClickableToast(Context context) {
		super(context);
		mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	/**
	 * A duration of zero or less keeps the toast up until hide is called. A listener stored by an
	 * earlier two-argument show still fires on hide.
	 */
	public void show(int duration) {
		
		show();        
		if (duration > 0) {
			// The runnable is made once and reused, so removeCallbacks in hide can find and cancel
			// it.
			if (mAutoHideAction == null) {
				mAutoHideAction = new Runnable() {
					@Override
					public void run() {
						hide();
					}
				};
			}
			postDelayed(mAutoHideAction, duration);
		}
    }
	
	public void show(int duration, OnDismissListener onDismissListener) {
		
        mOnDismissListener = onDismissListener;
		show();
		if (duration > 0) {
			if (mAutoHideAction == null) {
				mAutoHideAction = new Runnable() {
					@Override
					public void run() {
						hide();
					}
				};
			}
			postDelayed(mAutoHideAction, duration);
		}
	}
	
	public WindowManager.LayoutParams getWmParams() {
		
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.alpha = 1.0f;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.gravity = Gravity.CENTER;
		wmParams.verticalMargin = (float) 0.05;
		// The window is not focusable and not touch-modal, so key input stays with the app and
		// touches outside the toast reach the windows behind it.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		return wmParams;
	}

	private void show() {
		
		WindowManager.LayoutParams wmParams = getWmParams();
		
		// Calling show again while the view is still added makes WindowManager throw.
		mWindowManager.addView(this, wmParams);
	}
	
	@Override
	public void onAttachedToWindow() {
		
		WindowManager.LayoutParams wmParams = getWmParams();
		
        try {
			mWindowManager.updateViewLayout(this, wmParams);
		} catch (RuntimeException err) {
		}
	}
	
	/**
	 * A failed removal is only logged, and the dismiss listener still runs either way. A pending
	 * auto-hide is dropped first, while the view is still attached, so it can't hide a later show.
	 */
	public void hide() {
		
		removeCallbacks(mAutoHideAction);
		try{
			mWindowManager.removeView(this);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}
	
    public interface OnDismissListener {
        public void onDismiss();
    }
}
