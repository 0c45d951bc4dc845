/*
 * A popup toast whose content is a single red, full-size TextView with the enter-drag-mode
 * message. Clicks are ignored, but any touch still hides it through PopupToast.
 */
package com.selnoren.scanner.widget.toast;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnoren.scanner.R;

public class DragModeToast extends PopupToast {
	public DragModeToast(Context context) {
		
		super(context);
	}

	protected void iniflateView() {
		
		TextView tv = new TextView(mContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// These margins are in pixels, not dp, so the 60 px gap looks smaller on denser screens.
		params.setMargins(0, 60, 0, 0);
		tv.setLayoutParams(params);
		tv.setBackgroundColor(Color.RED);
		tv.setText(mResources.getString(R.string.enter_group_dragmode));

		addView(tv);
	}

	@Override
	public void onClick(View v) {
	}

}
