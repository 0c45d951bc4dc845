/*
 * Stands in for ActionBarSherlock 4.4.0's com.actionbarsherlock.app.SherlockActivity as the project
 * customised it: the Sherlock screens extend com.selnoren.scanner.BaseActivity, so they get its
 * analytics/App lifecycle hooks and its helpers (shortToast, longToast, getPreferenceValue, ...).
 * The action bar and menus are wired through the real ABS (ActionBarSherlock.wrap).
 */
package com.actionbarsherlock.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.ActionBarSherlock.OnActionModeFinishedListener;
import com.actionbarsherlock.ActionBarSherlock.OnActionModeStartedListener;
import com.actionbarsherlock.ActionBarSherlock.OnCreateOptionsMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnOptionsItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPrepareOptionsMenuListener;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.BaseActivity;

/**
 * ActionBarSherlock's SherlockActivity extends android.app.Activity. This stub extends the app's
 * BaseActivity instead, so every Sherlock screen here also runs BaseActivity's lifecycle code, and
 * each overridden hook calls super into BaseActivity rather than straight into Activity.
 */
public class SherlockActivity extends BaseActivity implements OnCreateOptionsMenuListener,
		OnPrepareOptionsMenuListener, OnOptionsItemSelectedListener, OnActionModeStartedListener,
		OnActionModeFinishedListener {

	private ActionBarSherlock mSherlock;

	protected final ActionBarSherlock getSherlock() {
		if (mSherlock == null) {
			// FLAG_DELEGATE makes ABS rely on this class forwarding each lifecycle and menu
			// callback, so the dispatch calls below must stay in place.
			mSherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		}
		return mSherlock;
	}

	public ActionBar getSupportActionBar() {
		return getSherlock().getActionBar();
	}

	public MenuInflater getSupportMenuInflater() {
		return getSherlock().getMenuInflater();
	}

	public ActionMode startActionMode(ActionMode.Callback callback) {
		return getSherlock().startActionMode(callback);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
	}

	@Override
	public void invalidateOptionsMenu() {
		getSherlock().dispatchInvalidateOptionsMenu();
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	// ---- lifecycle forwarded to ABS ----

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		getSherlock().dispatchPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getSherlock().dispatchPostResume();
	}

	@Override
	protected void onPause() {
		getSherlock().dispatchPause();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getSherlock().dispatchConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		getSherlock().dispatchStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getSherlock().dispatchDestroy();
		super.onDestroy();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		getSherlock().dispatchTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSherlock().dispatchSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getSherlock().dispatchRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onMenuOpened(int featureId, android.view.Menu menu) {
		return getSherlock().dispatchMenuOpened(featureId, menu) || super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, android.view.Menu menu) {
		getSherlock().dispatchPanelClosed(featureId, menu);
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return getSherlock().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	// ---- native menu callbacks go to ABS, which calls the Sherlock ones below ----

	@Override
	public boolean onCreatePanelMenu(int featureId, android.view.Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return getSherlock().dispatchCreateOptionsMenu(menu);
		}
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, android.view.Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return getSherlock().dispatchPrepareOptionsMenu(menu);
		}
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return getSherlock().dispatchOptionsItemSelected(item);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void openOptionsMenu() {
		if (!getSherlock().dispatchOpenOptionsMenu()) {
			super.openOptionsMenu();
		}
	}

	@Override
	public void closeOptionsMenu() {
		if (!getSherlock().dispatchCloseOptionsMenu()) {
			super.closeOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// ---- content goes through ABS so it can place the action bar ----

	@Override
	public void setContentView(int layoutResId) {
		getSherlock().setContentView(layoutResId);
	}

	@Override
	public void setContentView(View view) {
		getSherlock().setContentView(view);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		getSherlock().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, LayoutParams params) {
		getSherlock().addContentView(view, params);
	}

	@Override
	public View findViewById(int id) {
		// The ABS action bar is built here before the lookup, so views inside the decor it
		// installs can be found.
		getSherlock().ensureActionBar();
		return super.findViewById(id);
	}
}
