/*
 * Interpolates an angle linearly between the two degree values and applies it as a Y-axis rotation
 * built with a graphics Camera. The camera is created in initialize, so applyTransformation
 * depends on initialize having run first.
 */
package com.selnoren.scanner.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), in perspective. reverse turns
 * it the other way round.
 */
public class Rotate3DAnimation extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final boolean mReverse;
	private Camera mCamera;

	public Rotate3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, from 0 to 90 at interpolatedTime 0.5 gives 45 degrees, or -45 when
		// reversed.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		if (mReverse) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's rotation from building on the one before.
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moves the centre to the origin before rotating and back afterwards, so the turn happens
		// about (centerX, centerY) rather than the view's top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
