/*
 * Stands in for the project's customised PullToRefresh class
 * com.handmark.pulltorefresh.library.CustomFastScrollView (not in PullToRefresh 2.1.1): a frame
 * around a (pull-to-refresh) list that draws a fast-scroll thumb at its right edge while the list
 * scrolls. Dragging the thumb jumps through the list; with a SectionIndexer adapter it jumps by
 * section and shows the section's label in the middle. The list is the first AbsListView inside;
 * this view takes its scroll listener (through the pull-to-refresh view around it, which owns the
 * list's own listener).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

public class CustomFastScrollView extends FrameLayout implements AbsListView.OnScrollListener {

	/** The thumb shows only for lists at least this many screens long. */
	private static final int MIN_PAGES = 4;
	private static final long HIDE_DELAY = 1500;

	private final float mDensity;
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mThumb = new RectF();

	private AbsListView mList;
	private Object[] mSections;
	private String mSectionLabel;
	private boolean mLong;
	private boolean mThumbVisible;
	private boolean mDragging;
	private int mLastFirst = -1;

	private final Runnable mHide = new Runnable() {
		@Override
		public void run() {
			if (!mDragging) {
				mThumbVisible = false;
				invalidate();
			}
		}
	};

	public CustomFastScrollView(Context context) {
		this(context, null);
	}

	public CustomFastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mThumbPaint.setColor(0xAA808080);
		mOverlayPaint.setColor(0xCC333333);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(36 * mDensity);
		setWillNotDraw(false);
	}

	/** To be called whenever the list's data changed: sections and the list's length are read again. */
	public void listItemsChanged() {
		mList = null;
		mSections = null;
		mLastFirst = -1;
		AbsListView list = list();
		SectionIndexer indexer = indexer();
		if (indexer != null) {
			mSections = indexer.getSections();
		}
		updateLength(list);
		invalidate();
	}

	private AbsListView list() {
		if (mList == null) {
			mList = findList(this);
			if (mList != null) {
				PullToRefreshAdapterViewBase<?> ptr = null;
				for (View v = (View) mList.getParent(); v != this && v != null; v = (View) v.getParent()) {
					if (v instanceof PullToRefreshAdapterViewBase) {
						ptr = (PullToRefreshAdapterViewBase<?>) v;
						break;
					}
				}
				if (ptr != null) {
					ptr.setOnScrollListener(this);
				} else {
					mList.setOnScrollListener(this);
				}
			}
		}
		return mList;
	}

	private static AbsListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof AbsListView) {
				return (AbsListView) child;
			}
			if (child instanceof ViewGroup) {
				AbsListView found = findList((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private SectionIndexer indexer() {
		AbsListView list = list();
		Adapter adapter = list == null ? null : list.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private void updateLength(AbsListView list) {
		int visible = list == null ? 0 : list.getChildCount();
		mLong = list != null && visible > 0 && list.getCount() >= visible * MIN_PAGES;
		if (!mLong) {
			mThumbVisible = false;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		list();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mHide);
		super.onDetachedFromWindow();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView list, int first, int visible, int total) {
		if (first == mLastFirst) {
			return;
		}
		mLastFirst = first;
		updateLength(list);
		if (mLong) {
			mThumbVisible = true;
			removeCallbacks(mHide);
			postDelayed(mHide, HIDE_DELAY);
		}
		invalidate();
	}

	private void placeThumb(float top) {
		float w = 8 * mDensity, h = 48 * mDensity;
		top = Math.max(0, Math.min(top, getHeight() - h));
		mThumb.set(getWidth() - w - 2 * mDensity, top, getWidth() - 2 * mDensity, top + h);
	}

	private void placeThumbFromList() {
		AbsListView list = list();
		int range = list == null ? 0 : list.getCount() - list.getChildCount();
		float fraction = range <= 0 ? 0 : (float) list.getFirstVisiblePosition() / range;
		placeThumb(fraction * (getHeight() - 48 * mDensity));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mThumbVisible) {
			return;
		}
		if (!mDragging) {
			placeThumbFromList();
		}
		float r = 4 * mDensity;
		canvas.drawRoundRect(mThumb, r, r, mThumbPaint);
		if (mDragging && mSectionLabel != null) {
			float size = 72 * mDensity, cx = getWidth() / 2f, cy = getHeight() / 2f;
			canvas.drawRoundRect(new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2), r * 2, r * 2,
					mOverlayPaint);
			canvas.drawText(mSectionLabel, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		}
	}

	private boolean onThumb(float x, float y) {
		return mThumbVisible && x >= getWidth() - 32 * mDensity && y >= mThumb.top - 16 * mDensity
				&& y <= mThumb.bottom + 16 * mDensity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && onThumb(ev.getX(), ev.getY())) {
			startDrag(ev.getY());
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			jumpTo(ev.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mSectionLabel = null;
			removeCallbacks(mHide);
			postDelayed(mHide, HIDE_DELAY);
			invalidate();
			return true;
		default:
			return true;
		}
	}

	private void startDrag(float y) {
		mDragging = true;
		removeCallbacks(mHide);
		AbsListView list = list();
		if (list != null) {
			// Stops a running fling so it does not fight the thumb.
			MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			list.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		jumpTo(y);
	}

	/** Moves the thumb to y and the list to the matching place. */
	private void jumpTo(float y) {
		AbsListView list = list();
		if (list == null) {
			return;
		}
		float thumbH = 48 * mDensity;
		placeThumb(y - thumbH / 2);
		float fraction = getHeight() <= thumbH ? 0 : mThumb.top / (getHeight() - thumbH);
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		SectionIndexer indexer = indexer();
		if (mSections == null && indexer != null) {
			mSections = indexer.getSections();
		}
		int position;
		if (indexer != null && mSections != null && mSections.length > 0) {
			int section = Math.min(mSections.length - 1, (int) (fraction * mSections.length));
			mSectionLabel = String.valueOf(mSections[section]);
			position = indexer.getPositionForSection(section) + headers;
		} else {
			mSectionLabel = null;
			position = (int) (fraction * (list.getCount() - 1));
		}
		if (list instanceof ListView) {
			((ListView) list).setSelectionFromTop(position, 0);
		} else {
			list.setSelection(position);
		}
		invalidate();
	}
}
