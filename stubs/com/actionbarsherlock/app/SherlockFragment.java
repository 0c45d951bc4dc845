/*
 * Stands in for ActionBarSherlock 4.4.0's com.actionbarsherlock.app.SherlockFragment as the project
 * customised it: ABS's menu hooks (com.actionbarsherlock.view types) plus the BaseActivity helpers
 * its subclasses call on themselves, with BaseActivity's semantics on the "selnoren_setting" file.
 * (getSharePreference and recycledBitmap are left out: the subclasses that use them declare their own.)
 */
package com.actionbarsherlock.app;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;

import static android.support.v4.app.Watson.OnCreateOptionsMenuListener;
import static android.support.v4.app.Watson.OnOptionsItemSelectedListener;
import static android.support.v4.app.Watson.OnPrepareOptionsMenuListener;

public class SherlockFragment extends Fragment implements OnCreateOptionsMenuListener,
		OnPrepareOptionsMenuListener, OnOptionsItemSelectedListener {

	private SherlockFragmentActivity mActivity;

	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName()
					+ " must be attached to a SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// ---- BaseActivity's helpers ----

	/** The application context: still valid when a callback arrives after the fragment is detached. */
	private Context appContext() {
		Activity a = getActivity();
		return a != null ? a.getApplicationContext() : App.get();
	}

	protected void shortToast(int strId) {
		shortToast(appContext(), strId);
	}

	protected void shortToast(Context context, int strId) {
		// Same rule as BaseActivity.shortToast: only on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("you must call this method in ui thread");
		}
		Toast.makeText(context.getApplicationContext(), strId, Toast.LENGTH_SHORT).show();
	}

	/** The string stored under key in "selnoren_setting", or null when there is none. */
	protected String getPreferenceValue(String key) {
		return appContext().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE)
				.getString(key, null);
	}
}
