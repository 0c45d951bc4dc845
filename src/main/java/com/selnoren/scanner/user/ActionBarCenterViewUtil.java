/*
 * Puts a centred, single-line, white, marquee-scrolling title over an activity's action bar. It
 * does this by adding a RelativeLayout to the FrameLayout that holds the action bar, and it can
 * take that layout off again later. One instance keeps the views it created, so
 * removeActionbarMiddleView and getMiddleTextView only see the views from the latest
 * addActionbarMiddleView call.
 */
package com.selnoren.scanner.user;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;

public class ActionBarCenterViewUtil {

	private TextView mActionBarMiddleTv;
	private RelativeLayout mActionBarMiddleLayout;
	private FrameLayout mActionBarParent;

	public void addActionbarMiddleView(Activity activity, String title) {
		// Reporting itself as always focused lets the MARQUEE ellipsize scroll a long title
		// without the view ever taking real focus.
		mActionBarMiddleTv = new TextView(activity) {
			@Override
			public boolean isFocused() {
				return true;
			}
		};
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mActionBarMiddleTv.setLayoutParams(btnParams);
		mActionBarMiddleTv.setText(title);
		mActionBarMiddleTv.setTextSize(20);
		mActionBarMiddleTv.setSingleLine(true);
		mActionBarMiddleTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mActionBarMiddleTv.setMarqueeRepeatLimit(Integer.MAX_VALUE);
		mActionBarMiddleTv.setTextColor(Color.WHITE);
		mActionBarMiddleTv.setGravity(Gravity.CENTER);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Margins are in pixels, so the title area spans the parent's width minus 100 on each side
		// and the text stays clear of both ends of the bar.
		params.leftMargin = 100;
		params.rightMargin = 100;

		mActionBarMiddleLayout = new RelativeLayout(activity);
		mActionBarMiddleLayout.setLayoutParams(params);
		mActionBarMiddleLayout.setGravity(Gravity.CENTER);
		mActionBarMiddleLayout.addView(mActionBarMiddleTv);

		int resId = R.id.abs__action_bar;
		// Precondition: either this id or the platform "action_bar" id must resolve to a view
		// whose parent is a FrameLayout, or the lines below throw.
		ViewGroup actionBar = (ViewGroup) activity.findViewById(resId);
		// fall back to the platform action bar when the Sherlock one is absent
		if (actionBar == null) {
			resId = activity.getResources().getIdentifier("action_bar", "id", "android");
			actionBar = (ViewGroup) activity.findViewById(resId);
		}
		mActionBarParent = (FrameLayout) actionBar.getParent();
		// params is the same object already set on the layout, so this gravity still applies when
		// the layout is added below.
		params.gravity = Gravity.CENTER;
		mActionBarParent.addView(mActionBarMiddleLayout);
	}

	public void addActionbarMiddleView(Activity activity, int resId) {
		String title = App.get().getString(resId);
		addActionbarMiddleView(activity, title);
	}

	/**
	 * Does nothing before any add; after several adds, only the most recently added layout is
	 * removed.
	 */
	public void removeActionbarMiddleView() {
		if (mActionBarParent == null || mActionBarMiddleLayout == null) {
			return;
		}
		mActionBarParent.removeView(mActionBarMiddleLayout);
	}

	/**
	 * Null until addActionbarMiddleView has run.
	 */
	public TextView getMiddleTextView() {
		return mActionBarMiddleTv;
	}

}
