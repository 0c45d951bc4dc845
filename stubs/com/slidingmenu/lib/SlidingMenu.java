/*
 * Stands in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (not served by any
 * repository): a small replacement. The menu ("behind") view sits under the content ("above") view
 * in one container; opening slides the content aside by the menu's width, closing slides it back.
 * Touch: a tap on the visible content edge closes an open menu, and a horizontal swipe opens or
 * closes it (from anywhere in TOUCHMODE_FULLSCREEN, from the edge in TOUCHMODE_MARGIN).
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int DURATION = 250;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;

	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private float mScrollScale = 0.33f;
	private boolean mShowing;
	private OnOpenListener mOpenListener;

	private float mDownX, mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(INVISIBLE);
		mFadePaint.setColor(Color.BLACK);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// ---- content and menu ----

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, mBehind, false));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// ---- settings ----

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalArgumentException("SlidingMenu mode must be LEFT or RIGHT");
		}
		mMode = mode;
		requestLayout();
		slideTo(mShowing, false);
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	/** The width of content left visible beside an open menu. */
	public void setBehindOffset(int px) {
		mBehindOffset = px;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int px) {
		mShadowWidth = px;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(Drawable d) {
		mShadow = d;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		setShadowDrawable(getResources().getDrawable(resId));
	}

	/** How dark the menu is while closed (0 none .. 1 black); it brightens as it opens. */
	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) {
			throw new IllegalArgumentException("The fade degree must be between 0 and 1");
		}
		mFadeDegree = degree;
	}

	/** How far the menu moves with the content (0: it stays still, 1: it moves along). */
	public void setBehindScrollScale(float scale) {
		if (scale < 0 || scale > 1) {
			throw new IllegalArgumentException("The behind scroll scale must be between 0 and 1");
		}
		mScrollScale = scale;
		onSlide();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	// ---- open / close ----

	public boolean isMenuShowing() {
		return mShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		if (!mShowing && mOpenListener != null) {
			mOpenListener.onOpen();
		}
		slideTo(true, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		slideTo(false, animate);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private float openTranslation() {
		return mMode == LEFT ? menuWidth() : -menuWidth();
	}

	private void slideTo(boolean open, boolean animate) {
		mShowing = open;
		float target = open ? openTranslation() : 0;
		mAbove.animate().cancel();
		if (open) {
			mBehind.setVisibility(VISIBLE);
		}
		if (animate && getWidth() > 0 && isShown()) {
			mAbove.animate().translationX(target).setDuration(DURATION)
					.setUpdateListener(a -> onSlide())
					.withEndAction(this::onSlide);
		} else {
			mAbove.setTranslationX(target);
			onSlide();
		}
	}

	/** 0 when closed, 1 when fully open. */
	private float openFraction() {
		int w = menuWidth();
		return w == 0 ? (mShowing ? 1 : 0) : Math.min(1f, Math.abs(mAbove.getTranslationX()) / w);
	}

	private void onSlide() {
		float f = openFraction();
		// The menu starts scrollScale of its width off to the side and moves in with the content.
		float off = (1 - f) * menuWidth() * mScrollScale;
		mBehind.setTranslationX(mMode == LEFT ? -off : off);
		mBehind.setVisibility(f > 0 || mShowing ? VISIBLE : INVISIBLE);
		invalidate();
	}

	// ---- layout and drawing ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY), hSpec);
		mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		int bw = mBehind.getMeasuredWidth();
		if (mMode == LEFT) {
			mBehind.layout(0, 0, bw, h);
		} else {
			mBehind.layout(w - bw, 0, w, h);
		}
		mAbove.layout(0, 0, w, h);
		if (changed) {
			// A new size moves the open position.
			mAbove.animate().cancel();
			mAbove.setTranslationX(mShowing ? openTranslation() : 0);
			onSlide();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mAbove && mShadow != null && mShadowWidth > 0) {
			int edge = (int) (mAbove.getLeft() + mAbove.getTranslationX());
			if (mMode == LEFT) {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			} else {
				edge += mAbove.getWidth();
				mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			}
			mShadow.draw(canvas);
		}
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeDegree > 0) {
			int alpha = (int) (mFadeDegree * 255 * (1 - openFraction()));
			if (alpha > 0) {
				mFadePaint.setAlpha(alpha);
				canvas.drawRect(mBehind.getLeft(), 0, mBehind.getRight(), getHeight(), mFadePaint);
			}
		}
		return more;
	}

	// ---- touch ----

	/** True when (x) falls on the part of the content that stays visible beside the open menu. */
	private boolean onVisibleContent(float x) {
		float left = mAbove.getLeft() + mAbove.getTranslationX();
		return x >= left && x <= left + mAbove.getWidth();
	}

	private boolean canStartOpen(float x) {
		if (mTouchMode == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (mTouchMode == TOUCHMODE_NONE) {
			return false;
		}
		int margin = (int) (48 * getResources().getDisplayMetrics().density);
		return mMode == LEFT ? x <= margin : x >= getWidth() - margin;
	}

	/** True once the finger has moved far enough sideways in a direction that opens or closes. */
	private boolean isSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		boolean opening = mMode == LEFT ? dx > 0 : dx < 0;
		return mShowing ? !opening : opening && canStartOpen(mDownX);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// While open, the content is covered: a touch on it closes the menu.
			return mShowing && onVisibleContent(mDownX);
		case MotionEvent.ACTION_MOVE:
			mDragging = isSwipe(ev);
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch: follow it if it may become a swipe.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return mShowing ? onVisibleContent(mDownX) : canStartOpen(mDownX);
		case MotionEvent.ACTION_MOVE:
			mDragging = mDragging || isSwipe(ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging || mShowing) {
				toggle();
			}
			mDragging = false;
			return true;
		default:
			mDragging = false;
			return true;
		}
	}
}
