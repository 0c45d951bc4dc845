/*
 * Builds a custom bar from the kok_action_bar layout. Its home button returns a PanelActivity to
 * its navigation fragment and finishes any other activity. The activity is held only weakly, so
 * the bar never keeps it alive, and each click checks again that it still exists.
 */
package com.selnoren.scanner;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class KokActionBar extends RelativeLayout {

	private WeakReference<Activity> weakReferenceActivity;
	private ImageButton mButton;

	public KokActionBar(Activity activity, int backResId) {
		super(activity);
		weakReferenceActivity = new WeakReference<Activity>(activity);

		if (weakReferenceActivity.get() != null) {
			inflate(App.get(), R.layout.kok_action_bar, this);

			mButton = (ImageButton) findViewById(R.id.home);
			mButton.setImageResource(backResId);
			mButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (weakReferenceActivity.get() != null) {
						if (weakReferenceActivity.get() instanceof PanelActivity) {
							((PanelActivity) weakReferenceActivity.get()).switchToNavFragment();
						} else {
							weakReferenceActivity.get().finish();
						}
					}
				}
			});
		}
	}

	/**
	 * Replaces the default back behavior entirely. Does nothing when mButton is null, which
	 * happens if the layout was never inflated.
	 */
	public void setButtonOnClickListener(View.OnClickListener listener) {
		if (mButton != null) {
			mButton.setOnClickListener(listener);
		}
	}
}
