package com.selnoren.scanner.carddeal;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Straightens the card picture: blends the view's transform from the identity to the given
 * (poly-to-poly) matrix over the animation, so the detected card corners move to the corners of
 * the view.
 */
public class AdjPicAnimation extends Animation {

	private final float[] mTarget = new float[9];
	private final float[] mIdentity = new float[9];
	private final float[] mValues = new float[9];

	public AdjPicAnimation(Matrix matrix) {
		matrix.getValues(mTarget);
		new Matrix().getValues(mIdentity);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		for (int i = 0; i < 9; i++) {
			mValues[i] = mIdentity[i] + (mTarget[i] - mIdentity[i]) * interpolatedTime;
		}
		t.getMatrix().setValues(mValues);
	}
}
