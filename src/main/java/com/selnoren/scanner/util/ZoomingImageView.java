package com.selnoren.scanner.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture at a scale and offset set by code: fitted whole, or zoomed to
 * a rectangle of the picture, at once or animated. Scales are view pixels per picture pixel; the
 * zoom never goes below the fitted scale nor above the max zoom (unless fitting needs more).
 * Rectangles are in picture pixels. Delays and durations are in seconds.
 */
public class ZoomingImageView extends ImageView {

	public interface LayoutListener {
		void onLayoutFinished(ZoomingImageView view, int width, int height);
	}

	/**
	 * Reported for animated zooms only; a zoom applied at once reports nothing.
	 */
	public interface ZoomAnimationListener {
		void onZoomAnimationStarted(ZoomingImageView view);

		void onZoomAnimationFinished(ZoomingImageView view);
	}

	private final Matrix mMatrix = new Matrix();
	private float mScale = 1f, mTransX, mTransY;
	private float mMaxZoom = 3f;
	private LayoutListener mLayoutListener;
	private ZoomAnimationListener mAnimationListener;
	private ValueAnimator mAnimator;

	public ZoomingImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setLayoutListener(LayoutListener l) {
		mLayoutListener = l;
	}

	public void setAnimationListener(ZoomAnimationListener l) {
		mAnimationListener = l;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		zoomToFit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			zoomToFit();
			if (mLayoutListener != null) {
				mLayoutListener.onLayoutFinished(this, right - left, bottom - top);
			}
		}
	}

	private boolean isReady() {
		Drawable d = getDrawable();
		return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& getWidth() > 0 && getHeight() > 0;
	}

	private float fitScale() {
		Drawable d = getDrawable();
		return Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
	}

	public void zoomToFit() {
		zoomToFit(false, 0, 0);
	}

	public void zoomToFit(boolean animate, float delay, float duration) {
		if (!isReady()) {
			return;
		}
		Drawable d = getDrawable();
		zoomTo(fitScale(), d.getIntrinsicWidth() / 2f, d.getIntrinsicHeight() / 2f,
				animate ? delay : 0, animate ? duration : 0);
	}

	/**
	 * Zooms so that rect fills the view as far as the zoom limits allow, centred on it. An empty
	 * or null rect fits the whole picture instead.
	 */
	public void zoomToRect(RectF rect, float delay, float duration) {
		if (!isReady()) {
			return;
		}
		if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
			zoomToFit(true, delay, duration);
			return;
		}
		float scale = Math.min(getWidth() / rect.width(), getHeight() / rect.height());
		zoomTo(scale, rect.centerX(), rect.centerY(), delay, duration);
	}

	/** Width of the picture as currently shown, in view pixels. */
	public float getScaledContentWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth() * mScale;
	}

	/** The part of the picture now in view, in picture pixels. */
	public RectF getVisibleRect() {
		Drawable d = getDrawable();
		if (d == null || mScale <= 0) {
			return new RectF();
		}
		RectF r = new RectF(-mTransX / mScale, -mTransY / mScale,
				(getWidth() - mTransX) / mScale, (getHeight() - mTransY) / mScale);
		r.intersect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return r;
	}

	private void zoomTo(float scale, float centerX, float centerY, float delay, float duration) {
		Drawable d = getDrawable();
		float fit = fitScale();
		scale = Math.max(fit, Math.min(scale, Math.max(fit, mMaxZoom)));
		final float toScale = scale;
		final float toX = clamp(getWidth() / 2f - centerX * scale, getWidth(),
				d.getIntrinsicWidth() * scale);
		final float toY = clamp(getHeight() / 2f - centerY * scale, getHeight(),
				d.getIntrinsicHeight() * scale);
		if (mAnimator != null) {
			boolean started = mAnimator.isRunning();
			mAnimator.removeAllListeners();
			mAnimator.cancel();
			mAnimator = null;
			if (started && mAnimationListener != null) {
				mAnimationListener.onZoomAnimationFinished(this);
			}
		}
		if (delay <= 0 && duration <= 0) {
			apply(toScale, toX, toY);
			return;
		}
		final float fromScale = mScale, fromX = mTransX, fromY = mTransY;
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setStartDelay((long) (delay * 1000));
		mAnimator.setDuration((long) (duration * 1000));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				apply(fromScale + (toScale - fromScale) * f, fromX + (toX - fromX) * f,
						fromY + (toY - fromY) * f);
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (mAnimationListener != null) {
					mAnimationListener.onZoomAnimationStarted(ZoomingImageView.this);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				apply(toScale, toX, toY);
				if (mAnimationListener != null) {
					mAnimationListener.onZoomAnimationFinished(ZoomingImageView.this);
				}
			}
		});
		mAnimator.start();
	}

	/**
	 * Offset that keeps the content on screen: centred when smaller than the view, otherwise no
	 * gap at either edge.
	 */
	private static float clamp(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2f;
		}
		return Math.max(viewSize - contentSize, Math.min(0, trans));
	}

	private void apply(float scale, float transX, float transY) {
		mScale = scale;
		mTransX = transX;
		mTransY = transY;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(transX, transY);
		setImageMatrix(mMatrix);
	}
}
