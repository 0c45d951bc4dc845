/*
 * Base class for toasts pinned to the top of the screen that disappear on a touch. Its
 * constructors store the context and resources, then call the subclass's iniflateView to build the
 * content, so those fields are ready for it. getWmParams adds top gravity, outside-touch reporting
 * and, when animation is requested, a window animation taken from PopupWindow's own drop-down
 * choice.
 */
package com.selnoren.scanner.widget.toast;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class PopupToast extends ClickableToast implements View.OnClickListener{

	protected Context mContext;
	private boolean mUseAnimation;
	protected Bitmap mBitmap;
	protected Resources mResources;
	private Integer mWindowAnimation;
	
	public PopupToast(Context context) {
		
		super(context);
		mContext = context;
		mResources = mContext.getResources();
		// This runs before any subclass field initialisers. The one-argument constructor leaves
		// mUseAnimation false, so only the other constructor can turn animation on.
		iniflateView();
	}
	
	public PopupToast(Context context, boolean useAnimation, Bitmap bitmap) {
		
		super(context);
		mContext = context;
		mResources = mContext.getResources();
		mUseAnimation = useAnimation;
		mBitmap = bitmap;
		iniflateView();
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	
        canvas.rotate(180);
        super.onDraw(canvas);
        canvas.rotate(180);
    }
	
	public boolean onTouchEvent(MotionEvent motionEvent) {
		
		// With outside-touch watching on, taps outside the window are reported here too, so they
		// also hide the toast.
		super.hide();
		return super.onTouchEvent(motionEvent);
	}
	
	public WindowManager.LayoutParams getWmParams() {
		
		WindowManager.LayoutParams mParams = super.getWmParams();
		mParams.gravity = Gravity.TOP;
		
		if (mUseAnimation) {
			
			mParams.windowAnimations = getAnimation(getContext());
		}
		
		mParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		return mParams;
	}
	
	public int getAnimation(Context context) {
		
		int result = 0;
		
		// The resolved style is cached. If reflection fails, the method returns 0, meaning no
		// animation, and leaves the cache empty so the next call tries again.
		if (mWindowAnimation != null) {
			result = mWindowAnimation.intValue();
		} else {
			
			PopupWindow popupWindow = new PopupWindow(context);
			
			try {
				
				// A throwaway PopupWindow is set through its private fields to a drop-down below
				// its anchor with the default style. Its private computeAnimationResource then
				// picks the matching animation, and a null result falls back to the toast
				// animation.
				Field mIsDropdownField = PopupWindow.class.getDeclaredField("mIsDropdown");
				mIsDropdownField.setAccessible(true);
				mIsDropdownField.setBoolean(popupWindow, true);
				Field mAnimationStyleField = PopupWindow.class.getDeclaredField("mAnimationStyle");
				mAnimationStyleField.setAccessible(true);
				mAnimationStyleField.setInt(popupWindow, -1);
				Field mAboveAnchorField = PopupWindow.class.getDeclaredField("mAboveAnchor");
				mAboveAnchorField.setAccessible(true);
				mAboveAnchorField.setBoolean(popupWindow, false);

				Method computeAnimationResourceMethod = PopupWindow.class.getDeclaredMethod("computeAnimationResource");
				computeAnimationResourceMethod.setAccessible(true);
				mWindowAnimation = (Integer) computeAnimationResourceMethod.invoke(popupWindow);
				
				if (mWindowAnimation == null) {
					mWindowAnimation = android.R.style.Animation_Toast;
				}

				result = mWindowAnimation.intValue();
			} catch (Exception ex) {
			}
		}
		
		return result;
	}
	
	protected abstract void iniflateView();
}
