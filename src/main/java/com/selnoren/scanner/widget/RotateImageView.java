package com.selnoren.scanner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is drawn turned against the device orientation, so an icon stays
 * upright when the phone is held sideways (e.g. degree 90 draws it turned -90).
 */
public class RotateImageView extends ImageView {

	private int mDegree;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Device orientation in degrees, a multiple of 90.
	 */
	public void setDegree(int degree) {
		degree = ((degree % 360) + 360) % 360;
		if (degree != mDegree) {
			mDegree = degree;
			invalidate();
		}
	}

	public int getDegree() {
		return mDegree;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDegree == 0) {
			super.onDraw(canvas);
			return;
		}
		int save = canvas.save();
		canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
