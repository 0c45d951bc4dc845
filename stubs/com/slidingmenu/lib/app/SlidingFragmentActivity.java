/*
 * Stands in for the SlidingMenu library's ActionBarSherlock flavour of
 * com.slidingmenu.lib.app.SlidingFragmentActivity (not served by any repository): a small
 * replacement. After onCreate the window's content (with the action bar when
 * setSlidingActionBarEnabled(true), the default) is moved into a SlidingMenu whose menu is the
 * view given to setBehindContentView.
 */
package com.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private static final String KEY_OPEN = "SlidingMenu.open";

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBar = true;
	private boolean mAttached;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		attachSlidingMenu();
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPEN)) {
			mSlidingMenu.showMenu(false);
		}
	}

	private void attachSlidingMenu() {
		if (mAttached) {
			return;
		}
		mAttached = true;
		ViewGroup.LayoutParams match = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		View above;
		ViewGroup host;
		if (mSlidingActionBar) {
			// The whole window content, action bar included, slides.
			host = (ViewGroup) getWindow().getDecorView();
			above = host.getChildAt(0);
			host.removeView(above);
		} else {
			host = (ViewGroup) super.findViewById(android.R.id.content);
			FrameLayout holder = new FrameLayout(this);
			while (host.getChildCount() > 0) {
				View child = host.getChildAt(0);
				host.removeViewAt(0);
				holder.addView(child);
			}
			above = holder;
		}
		// The content must hide the menu under it: give it the window background.
		TypedArray a = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (above.getBackground() == null && background != 0) {
			above.setBackgroundResource(background);
		}
		mSlidingMenu.setContent(above);
		host.addView(mSlidingMenu, 0, match);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResId) {
		mSlidingMenu.setMenu(layoutResId);
	}

	/** Whether the action bar slides with the content; only before the menu is attached. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		if (mAttached) {
			throw new IllegalStateException("enable/disable sliding action bar before onPostCreate");
		}
		mSlidingActionBar = enabled;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	/** Views of the menu are found too, also before the menu is attached (fragment containers). */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null && mSlidingMenu != null) {
			v = mSlidingMenu.findViewById(id);
		}
		return v;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_OPEN, mSlidingMenu != null && mSlidingMenu.isMenuShowing());
	}

	/** Back closes an open menu first. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
