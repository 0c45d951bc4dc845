/*
 * Stands in for the project's customised PullToRefresh class
 * com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView (not in PullToRefresh
 * 2.1.1): a vertical pull-to-refresh around a TouchableItemListView, built on the real
 * PullToRefreshAdapterViewBase (its header/footer loading layouts, no list-view extras).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

public class PullToRefreshTouchableItemListView extends PullToRefreshAdapterViewBase<TouchableItemListView> {

	public PullToRefreshTouchableItemListView(Context context) {
		super(context);
	}

	public PullToRefreshTouchableItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshTouchableItemListView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected TouchableItemListView createRefreshableView(Context context, AttributeSet attrs) {
		TouchableItemListView lv = new InternalListView(context, attrs);
		// As PullToRefreshListView does, so ListActivity/ListFragment code finds it.
		lv.setId(android.R.id.list);
		return lv;
	}

	private class InternalListView extends TouchableItemListView implements EmptyViewMethodAccessor {

		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshTouchableItemListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
