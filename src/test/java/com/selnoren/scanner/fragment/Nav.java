package com.selnoren.scanner.fragment;

import com.selnoren.scanner.Start;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The panel as the start reaches it, its nav rows tapped as the user taps them, and what a screen shows. */
public final class Nav {

	private Nav() {
	}

	public static ActivityController<PanelActivity> panel() {
		ActivityController<PanelActivity> panel = Robolectric.buildActivity(PanelActivity.class).setup();
		settle();
		return panel;
	}

	/** Taps the nav row whose icon (its row id) is icon and returns the content it shows. */
	public static Fragment open(PanelActivity panel, int icon) {
		View root = panel.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2000);
		ListView list = panel.getNav().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == icon) {
				list.performItemClick(list.getChildAt(i), i, icon);
			}
		}
		settle();
		return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The visible texts under a view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		Start.collectTexts(view, texts);
		return texts;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		settle();
	}

	/**
	 * Runs the main looper while 100 ms pass: a frame is drawn, so messages queued behind a pending
	 * layout run even where frames wait for the clock (the sync tests pause the choreographer).
	 */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The visible view showing text (buttons that change their ids are found so). */
	public static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
