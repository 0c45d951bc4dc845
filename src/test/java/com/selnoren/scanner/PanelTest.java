/*
 * Drives PanelActivity under Robolectric. Each test builds the panel, advances the main looper's
 * clock so posted and delayed work runs, and taps menu rows through row(). It then checks which
 * fragment fills content_frame or which activity was started. The splash test follows
 * WelcomeActivity's started intent into the panel, and the voice-mail test answers the voice
 * screen with a result and reads the mail intent that follows.
 */
package com.selnoren.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.selnoren.scanner.fragment.AboutFragment;
import com.selnoren.scanner.fragment.ECardFragment;
import com.selnoren.scanner.fragment.LoginFragment;
import com.selnoren.scanner.fragment.NewContactEditFragment;
import com.selnoren.scanner.fragment.SettingFragment;
import com.selnoren.scanner.fragment.SyncFragment;
import com.selnoren.scanner.fragment.TreasureBoxFragment;
import com.selnoren.scanner.fragment.contact.ContactsFragment;
import com.selnoren.scanner.fragment.nav.NavFragment;
import com.selnoren.scanner.fragment.purchase.PurchaseFragment;
import com.selnoren.scanner.usc.VoiceDlgActivity;
import com.selnoren.scanner.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The main panel: the menu behind the card list, and every menu row. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

	/**
	 * Advances the main looper's clock by ms and runs each task posted or delayed within that
	 * span, so the tests wait in looper time instead of sleeping.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Builds the panel through create, start and resume, then idles 100 ms so work posted during
	 * start-up has run before its fragments are read.
	 */
	private static PanelActivity panel() {
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
		idle(100);
		return panel;
	}

	private static Fragment content(PanelActivity panel) {
		return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps a row of the menu, scrolling it into view first. */
	private static void row(PanelActivity panel, int position) {
		// setSelection scrolls the row into the laid-out children. getChildAt counts only visible
		// rows, so the index is shifted by the first visible position: position 8 with row 5 first
		// visible is child 3.
		ListView nav = panel.getNav().getListView();
		nav.setSelection(position);
		idle(50);
		nav.performItemClick(nav.getChildAt(position - nav.getFirstVisiblePosition()), position,
				nav.getAdapter().getItemId(position));
		idle(100);
	}

	@Test
	public void startOpensThePanelWithTheMenuBehindTheCardList() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// AppTest sees no start at 500 ms and one by 1100 ms, so 1100 ms of looper time is enough
		// for the splash's intent to be present.
		idle(1100);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class, next).setup().get();
		idle(100);
		assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.nav_frame) instanceof NavFragment);
		assertTrue(content(panel) instanceof ContactsFragment);
		assertFalse(panel.getSlidingMenu().isMenuShowing());
		// Each click of the home button toggles the sliding menu, shown then hidden again.
		panel.findViewById(R.id.home).performClick();
		assertTrue(panel.getSlidingMenu().isMenuShowing());
		panel.findViewById(R.id.home).performClick();
		assertFalse(panel.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void everyMenuRowOpensItsScreen() {
		PanelActivity panel = panel();
		// Indexed by menu position: a class is what content_frame must show after the tap, and
		// null marks the two rows that start VoiceDlgActivity instead. Rows 0 and 3 show
		// LoginFragment here because no login state is stored yet.
		Class<?>[] screens = {LoginFragment.class, ContactsFragment.class, NewContactEditFragment.class,
				LoginFragment.class, null, null, TreasureBoxFragment.class, SettingFragment.class,
				PurchaseFragment.class, AboutFragment.class};
		for (int i = 0; i < screens.length; i++) {
			row(panel, i);
			Intent started = shadowOf(panel).getNextStartedActivity();
			if (screens[i] == null) {
				assertEquals(VoiceDlgActivity.class.getName(), started.getComponent().getClassName());
				// Of the two voice rows, only row 4 sets bVADTimeout; row 5 leaves it false.
				assertEquals(i == 4, started.getBooleanExtra("bVADTimeout", false));
			} else {
				assertEquals(screens[i], content(panel).getClass());
			}
		}
		// Once the login preference says the user is logged in, the same two rows open
		// ECardFragment and SyncFragment.
		Common.editPreference("login_state", "login_state_in");
		row(panel, 0);
		assertEquals(ECardFragment.class, content(panel).getClass());
		row(panel, 3);
		assertEquals(SyncFragment.class, content(panel).getClass());
	}

	@Test
	public void backFromAScreenOpenedInTheMenuGoesToTheCardCase() {
		PanelActivity panel = panel();
		row(panel, 9);
		assertEquals(AboutFragment.class, content(panel).getClass());
		// After the home press, the back key must bring the card list back into content_frame
		// instead of leaving the About screen there.
		panel.findViewById(R.id.home).performClick();
		panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertEquals(ContactsFragment.class, content(panel).getClass());
	}

	@Test
	public void voiceMailRowOpensTheMailAppWithTheDictatedText() {
		// Registers a handler for VIEW on mailto so that the panel's mail intent can resolve to an
		// activity.
		CardsFixture.installApp(Intent.ACTION_VIEW, "mailto");

		PanelActivity panel = panel();
		row(panel, 5);
		Intent voice = shadowOf(panel).getNextStartedActivity();
		// Answers the voice screen with result code 1000 and recog_result. The panel turns that
		// text into the EXTRA_TEXT of a VIEW intent on an empty mailto: address.
		shadowOf(panel).receiveResult(voice, 1000, new Intent().putExtra("recog_result", "See you at nine"));
		Intent mail = shadowOf(panel).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("See you at nine", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
