/*
 * Runs the sync screen, where a button starts SyncService and a label shows progress while the
 * button spins. The service does not push progress here: a runnable on mHandler reads the static
 * App.progress every 200 ms. It stops when the value is -1 (abort or finish) or 100 (success).
 * App.showSyncProgress is static and outlives this fragment, so onResume picks up polling for a
 * sync started earlier, and onPause stops polling while the screen is hidden.
 */
package com.selnoren.scanner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.MsgService;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Env;

public class SyncFragment extends SherlockFragment implements View.OnClickListener {
	// ~ Instance fields
	// --------------------------------------------------------------------------------------------

	private Handler  mHandler               = new Handler();
	private Button   mBtnBackUp;
	private TextView mProgress;
	private View rootView;
	private ActionBarCenterViewUtil util;

	@Override
	public void onDestroyView() {
		// Takes down the title view added in onCreateView, so the next screen's action bar does
		// not keep it.
		util.removeActionbarMiddleView();
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per fragment instance, before onCreateView and onResume, so animSet already
		// exists when checkSyncState starts it.
		initAnimation();
	}

	/* ~ Methods:Override	-------------------------------------------------------------------------------------- */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((PanelActivity)getSherlockActivity()).setContent(this);
		rootView = inflater.inflate(R.layout.sync, null);
		mBtnBackUp = (Button) rootView.findViewById(R.id.main_back_up);
		mBtnBackUp.setOnClickListener(this);
		mProgress = (TextView)rootView.findViewById(R.id.main_progress);
		mProgress.setOnClickListener(this);
		util = new ActionBarCenterViewUtil();
		util.addActionbarMiddleView(getActivity(), R.string.sync);
		setHasOptionsMenu(false);
		return rootView;
	}

	@Override
	public void onResume() {
		// start MsgService
		App.get().startService(MsgService.getIntent(getSherlockActivity()));
		// A sync still running from an earlier visit keeps the button disabled and restarts the
		// spinner and polling, instead of showing the idle tip.
		if (App.showSyncProgress) {
			mBtnBackUp.setEnabled(false);
			checkSyncState();
		} else {
			mBtnBackUp.setEnabled(true);
			mProgress.setText(R.string.sync_tip);
			mBtnBackUp.clearAnimation();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Without this the runnable keeps reposting itself after the fragment is hidden.
		mHandler.removeCallbacks(mRunnable);
		super.onPause();
	}

	// ~ Inner Method
	// -------------------------------------------------------------------------------------

	private void checkSyncState() {
		App.showSyncProgress = true;
		mBtnBackUp.startAnimation(animSet);
		mHandler.postDelayed(mRunnable, 200);
	}

	private RotateAnimation rotate;
	private AnimationSet    animSet;

	private void initAnimation() {
		// Rotates a full turn about the button's own centre (0.5, 0.5 of its size) every 700 ms,
		// forever and at constant speed, until clearAnimation is called.
		rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(700);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		animSet = new AnimationSet(false);
		animSet.addAnimation(rotate);
	}

	@Override
	public void onClick(View v) {
		if (!Env.isNetworkAvailable()) {
			shortToast(R.string.network_unstable_try_later);
			return;
		}
		// The label holds the tip text only when idle, so this test ignores taps while a
		// percentage is shown and keeps a second sync from starting.
		if (mProgress.getText().equals(getString(R.string.sync_tip))) {
			// start sync
			Intent intent = new Intent(getSherlockActivity(), SyncService.class);
			getSherlockActivity().startService(intent);
			// Clears any -1 or 100 left by a previous run, which would otherwise stop the new poll
			// on its first tick.
			App.progress = 0.0f;
			checkSyncState();
		}
	}

	private Runnable mRunnable = new Runnable() {
		public void run() {
			mBtnBackUp.setEnabled(false);
			// Rounds to one decimal: 42.37 becomes 423.7, rounds to 424, and divides to 42.4,
			// giving "42.4%".
			mProgress.setText(Math.round(App.progress * 10) / 10f + "%");
			// Reposts before checking for the end; both stop branches below remove this pending
			// post again.
			mHandler.postDelayed(mRunnable, 200);
			if (App.progress == -1.0f) {
				// task abort or finish
				mBtnBackUp.setEnabled(true);
				mProgress.setText(R.string.sync_tip);
				mHandler.removeCallbacks(mRunnable);
				App.showSyncProgress = false;
				mBtnBackUp.clearAnimation();
			}
			if (App.progress == 100.0f) {
				// task abort or finish
				mBtnBackUp.setEnabled(true);
				shortToast(R.string.sync_success);
				mBtnBackUp.clearAnimation();
				// The success toast shows at once, but the label keeps "100.0%" for a second
				// before it returns to the tip and the flag clears.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mProgress.setText(R.string.sync_tip);
						App.showSyncProgress = false;
					}
				}, 1000);
				mHandler.removeCallbacks(mRunnable);
			}
		}
	};
}
