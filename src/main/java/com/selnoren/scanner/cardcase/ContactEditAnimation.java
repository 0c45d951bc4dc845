/*
 * Shows a card bitmap inside a zooming image view and animates it in and out horizontally.
 * animInZoom slides the inflated layout in from the right, fits the image, then zooms to a band
 * that matches the layout's aspect ratio. animOutZoom zooms back to fit, and the zoom-finished
 * callback then slides the layout out and hides it. The mIsIn and mNeedTranslate flags are shared
 * between these paths and that callback, and decide whether a finished zoom starts the slide-out
 * or only reports the end. setCardImage must come first, because the default rect reads mBitmap.
 */
package com.selnoren.scanner.cardcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.selnoren.scanner.R;
import com.selnoren.scanner.util.ZoomingImageView;

public class ContactEditAnimation extends RelativeLayout {

	public interface onAnimationListener {
		public void onAnimationStart();

		public void onAnimationEnd();
	}

	public interface onZoomingLayoutListener {
		public void onLayoutFinish();
	}

	private onZoomingLayoutListener mZoomingLayoutListener;
	private onAnimationListener mAnimationListener;

	public void setOnZoomingLayoutListener(onZoomingLayoutListener l) {
		mZoomingLayoutListener = l;
	}

	public void setOnAnimationListener(onAnimationListener l) {
		mAnimationListener = l;
	}

	private View mAnimLayout;
	private ZoomingImageView mZooming;
	private Bitmap mBitmap;
	private boolean mNeedTranslate;
	private boolean mIsIn;

	public ContactEditAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAnimLayout = inflate(context, R.layout.contact_edit_animation, this);
		mZooming = (ZoomingImageView) mAnimLayout
				.findViewById(R.id.contact_edit_zoom_image);
		mZooming.setLayoutListener(new ZoomingImageView.LayoutListener() {
			@Override
			public void onLayoutFinished(ZoomingImageView view, int width,
					int height) {
				if (mZoomingLayoutListener != null) {
					mZoomingLayoutListener.onLayoutFinish();
				}
			}
		});
		setListenner();
	}

	private void setListenner() {
		mZooming.setAnimationListener(new ZoomingImageView.ZoomAnimationListener() {

			@Override
			public void onZoomAnimationStarted(ZoomingImageView view) {

			}

			@Override
			public void onZoomAnimationFinished(ZoomingImageView view) {
				// After an in-zoom, mIsIn is false, so the finish only reports the end and marks
				// the view as in. After animOutZoom, mIsIn and mNeedTranslate are both true, so it
				// slides out. A zoom that finishes while in, with no translate requested, does
				// nothing.
				if (mIsIn && mNeedTranslate) {
					// Moves from the view's own position to one full width to the right, over 500
					// ms.
					Animation tran = getHorTranslateAnimation(0, 1, 500);
					tran.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Fill-after is off, so the layout snaps back when the slide ends;
							// hiding it here keeps it off screen.
							mAnimLayout.setVisibility(INVISIBLE);
							if (mAnimationListener != null) {
								mAnimationListener.onAnimationEnd();
							}
							mIsIn = false;
						}
					});
					mAnimLayout.startAnimation(tran);
				} else if (!mIsIn) {
					if (mAnimationListener != null) {
						mAnimationListener.onAnimationEnd();
					}
					mIsIn = true;
				}
			}
		});
	}

	/**
	 * With a rect, zooms straight to it. With null, fits the whole image first and zooms to the
	 * default band 500 ms later.
	 */
	public void startEditItemAnim(RectF rect) {
		if (rect != null) {
			mZooming.zoomToRect(rect, 0, 0);
		} else {
			mZooming.zoomToFit();
			// new Handler() binds to the calling thread's looper, so this must run on a looper
			// thread such as the UI thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mZooming.zoomToRect(getDefaultRectF(), 0, 0.3F);
				}
			}, 500);

		}
	}

	/**
	 * Needs mBitmap and a laid-out view. Example: a 1000x500 layout gives a ratio of 2. An
	 * 800x1000 bitmap then gives a band 400 high, with top (1000-400)/2 = 300 and bottom 700. The
	 * right edge is the bitmap width divided by the layout-to-content width scale.
	 */
	private RectF getDefaultRectF() {
		float scale = mAnimLayout.getWidth() / mZooming.getScaledContentWidth();
		float layoutRatio = mAnimLayout.getWidth()
				/ (float) mAnimLayout.getHeight();
		float borderTop = (mBitmap.getHeight() - mBitmap.getWidth() / layoutRatio) / 2;
		float borderBottom = borderTop + mBitmap.getWidth() / layoutRatio;
		return new RectF(0, borderTop, mBitmap.getWidth() / scale,
				borderBottom);
	}

	/**
	 * The new bitmap is shown before the old one is recycled, so the view never draws a recycled
	 * bitmap.
	 */
	public void setCardImage(Bitmap bm) {
		mZooming.setImageBitmap(bm);
		if (null != mBitmap && !mBitmap.isRecycled())
			mBitmap.recycle();
		mZooming.setMaxZoom(1);
		mBitmap = bm;
	}

	public void animInZoom() {
		// Cleared so that the zoom finishing after the slide-in does not start a slide-out.
		mNeedTranslate = false;
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationStart();
		}
		Animation tran = getHorTranslateAnimation(1, 0, 500);
		tran.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mAnimLayout.setVisibility(VISIBLE);
				mZooming.zoomToFit();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mZooming.zoomToRect(getDefaultRectF(), 0, 0.3F);
			}
		});
		mAnimLayout.startAnimation(tran);
	}

	public void animOutZoom() {
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationStart();
		}
		mNeedTranslate = true;
		mZooming.zoomToFit(true, 0, 0.3F);
	}

	/**
	 * From and to are fractions of the view's own width; the vertical offset stays 0.
	 */
	private Animation getHorTranslateAnimation(float from, float to,
			long duration) {
		Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from,
				Animation.RELATIVE_TO_SELF, to, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnim.setDuration(duration);
		translateAnim.setFillAfter(false);
		return translateAnim;
	}

	public RectF getCardRect() {
		return mZooming.getVisibleRect();
	}

	public boolean isIn() {
		return mIsIn;
	}

}
