package com.selnoren.scanner.cardcase.gestureImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.selnoren.scanner.cardcase.pager.PagerItemData;
import com.selnoren.scanner.util.ImageTool;

/**
 * Shows one side of a contact's card (from its PagerItemData) fitted to the view. The picture can
 * be zoomed by pinching or double tapping (up to 4x), panned while zoomed, and turned by rotate.
 * A long press reaches the OnLongClickListener even when no picture could be shown (disable).
 */
public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private PagerItemData mData;
	private GestureImageViewListener mListener;
	private Bitmap mBitmap;
	private boolean mDisabled = true;

	/** Zoom relative to the fitted size, and the picture's top-left corner in the view. */
	private float mScale = 1f;
	private float mTransX, mTransY;
	private final Matrix mMatrix = new Matrix();

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(mScale * detector.getScaleFactor(),
								detector.getFocusX() - getPaddingLeft(),
								detector.getFocusY() - getPaddingTop());
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mDisabled || mScaleDetector.isInProgress() || mScale <= 1f) {
					return false;
				}
				mTransX -= dx;
				mTransY -= dy;
				updateMatrix();
				notifyPosition();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mDisabled) {
					return false;
				}
				zoomTo(mScale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX() - getPaddingLeft(),
						e.getY() - getPaddingTop());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (!mScaleDetector.isInProgress()) {
					performLongClick();
				}
			}
		});
	}

	public void setData(PagerItemData data) {
		mData = data;
	}

	public PagerItemData getData() {
		return mData;
	}

	public void setGestureImageViewListener(GestureImageViewListener listener) {
		mListener = listener;
	}

	public void showFront() {
		show(mData == null ? null : mData.getFront());
	}

	public void showBack() {
		show(mData == null ? null : mData.getBack());
	}

	/**
	 * No usable picture: shows nothing and ignores zoom gestures (a long press still works).
	 */
	public void disable() {
		mDisabled = true;
		recycle();
		resetZoom();
	}

	/**
	 * Frees the shown bitmap; the view shows nothing afterwards.
	 */
	public void recycle() {
		setImageDrawable(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	/**
	 * Turns the shown picture clockwise by the given degrees and fits it to the view again.
	 */
	public void rotate(int degrees) {
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		Bitmap rotated = ImageTool.rotate(mBitmap, degrees);
		if (rotated != null && rotated != mBitmap) {
			setBitmap(rotated);
		}
	}

	private void show(String path) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap bitmap = ImageTool.resizeBitmap(path, dm.widthPixels, dm.heightPixels);
		if (bitmap == null) {
			disable();
		} else {
			setBitmap(bitmap);
		}
	}

	private void setBitmap(Bitmap bitmap) {
		Bitmap old = mBitmap;
		mBitmap = bitmap;
		mDisabled = false;
		setImageBitmap(bitmap);
		if (old != null && old != bitmap && !old.isRecycled()) {
			old.recycle();
		}
		resetZoom();
	}

	private void resetZoom() {
		mScale = 1f;
		updateMatrix();
		if (mListener != null) {
			mListener.onScale(mScale);
		}
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		float ratio = scale / mScale;
		mTransX = focusX - (focusX - mTransX) * ratio;
		mTransY = focusY - (focusY - mTransY) * ratio;
		mScale = scale;
		updateMatrix();
		if (mListener != null) {
			mListener.onScale(mScale);
		}
		notifyPosition();
	}

	private void notifyPosition() {
		if (mListener != null) {
			mListener.onPosition(mTransX, mTransY);
		}
	}

	private float contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private float contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** The picture's size on screen at the current zoom, or null without picture or size. */
	private float[] imageSize() {
		Drawable d = getDrawable();
		float vw = contentWidth(), vh = contentHeight();
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return null;
		}
		float bw = d.getIntrinsicWidth(), bh = d.getIntrinsicHeight();
		float s = Math.min(vw / bw, vh / bh) * mScale;
		return new float[] { bw * s, bh * s, s };
	}

	/**
	 * Keeps the picture centred where it is smaller than the view and without gaps at the edges
	 * where it is larger, then applies the zoom and position.
	 */
	private void updateMatrix() {
		float[] size = imageSize();
		if (size == null) {
			return;
		}
		mTransX = clampTrans(mTransX, size[0], contentWidth());
		mTransY = clampTrans(mTransY, size[1], contentHeight());
		mMatrix.setScale(size[2], size[2]);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}

	private static float clampTrans(float trans, float imageSize, float viewSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		return Math.max(viewSize - imageSize, Math.min(0, trans));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	/**
	 * True while a zoomed picture still has hidden parts in that direction, so the pager leaves
	 * the drag to the picture.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		float[] size = imageSize();
		if (mDisabled || mScale <= 1f || size == null) {
			return false;
		}
		if (direction < 0) {
			return mTransX < -0.5f;
		}
		return mTransX + size[0] > contentWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mListener != null) {
			mListener.onTouch(event.getX(), event.getY());
		}
		if (!mDisabled) {
			mScaleDetector.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
