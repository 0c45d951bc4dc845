package com.selnoren.scanner.cardcase.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for the card pictures. It leaves multi-touch gestures (pinch zoom) to the picture and
 * does not page while a zoomed picture can still pan in the drag direction (GestureImageView
 * reports that through canScrollHorizontally). The old ViewPager can throw on pointer indexes
 * during such gestures; those events are dropped.
 */
public class TouchableViewPager extends ViewPager {

	public TouchableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() > 1) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
