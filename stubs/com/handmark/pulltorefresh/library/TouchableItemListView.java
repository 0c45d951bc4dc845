/*
 * Stands in for the project's customised PullToRefresh class
 * com.handmark.pulltorefresh.library.TouchableItemListView (not in PullToRefresh 2.1.1): the card
 * list's ListView. Its rows take clicks and long presses (the long press starts the drag onto a
 * group); while a row animates or is dragged the list is disabled and then swallows touches.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchableItemListView extends ListView {

	public TouchableItemListView(Context context) {
		super(context);
	}

	public TouchableItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Disabled: the rows get nothing either (no presses or clicks under a drag).
		return !isEnabled() || super.onInterceptTouchEvent(ev);
	}
}
