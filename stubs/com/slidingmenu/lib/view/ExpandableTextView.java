/*
 * Stands in for the project's custom com.slidingmenu.lib.view.ExpandableTextView (shipped inside
 * its copy of the SlidingMenu library, not served anywhere): a text that shows at most
 * COLLAPSED_LINES lines with an arrow under it when longer; a tap expands or collapses it.
 * Callers set the text, colour, size and padding on getTextView(); from a layout, android:textColor and
 * android:textSize go to that text.
 */
package com.slidingmenu.lib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	private static final int COLLAPSED_LINES = 3;

	private final TextView mTextView;
	private final ImageView mToggle;
	private boolean mCollapsed = true;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTextView = new TextView(context);
		mTextView.setMaxLines(COLLAPSED_LINES);
		// the ids sorted ascending, as obtainStyledAttributes wants them
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize, android.R.attr.textColor });
		if (a.hasValue(0)) {
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
		}
		ColorStateList color = a.getColorStateList(1);
		if (color != null) {
			mTextView.setTextColor(color);
		}
		a.recycle();
		addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mToggle = new ImageView(context);
		mToggle.setImageResource(android.R.drawable.arrow_down_float);
		mToggle.setVisibility(GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		addView(mToggle, lp);
		setOnClickListener(this);
		mTextView.setOnClickListener(this);
	}

	public TextView getTextView() {
		return mTextView;
	}

	public boolean isExpanded() {
		return !mCollapsed;
	}

	@Override
	public void onClick(View v) {
		if (mToggle.getVisibility() != VISIBLE) {
			return;
		}
		mCollapsed = !mCollapsed;
		mTextView.setMaxLines(mCollapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
		mToggle.setImageResource(mCollapsed ? android.R.drawable.arrow_down_float
				: android.R.drawable.arrow_up_float);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The text's layout holds all its lines (maxLines only limits the height), so this tells
		// whether there is more to show. The arrow shows only then.
		int wanted = mTextView.getLineCount() > COLLAPSED_LINES ? VISIBLE : GONE;
		if (mToggle.getVisibility() != wanted) {
			mToggle.setVisibility(wanted);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
