/*
 * Checks each settings row by tapping it on the panel's settings screen, then opening the screen
 * that reads that setting: camera preview, e-card search or card check. setUp resets app data
 * through Cloud.freshAppData before every test, and tearDown restores the default Locale that the
 * read-aloud tests change. The account tests go through the login activity and a cloud that
 * Cloud.pumpUntil runs, and through the long-press log-out dialog. The last tests cover the update
 * check, the feedback row and the about screen.
 */
package com.selnoren.scanner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardaudit.CardAuditActivity;
import com.selnoren.scanner.cardaudit.CardAuditUIItem;
import com.selnoren.scanner.cardaudit.SelectAccountActivity;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.ecard.ECardSearchActivity;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.sync.Cloud;
import com.selnoren.scanner.user.LoginActivity;
import com.selnoren.scanner.user.ResetPwdActivity;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.ContactData;
import com.selnoren.scanner.util.Item;
import com.umeng.fb.UMFeedbackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The settings rows, each seen where its setting is read; the update check, feedback and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Captured when the test instance is built, before any test changes it, so tearDown can put it
	 * back and a Chinese locale does not carry into later tests.
	 */
	private final Locale mLocale = Locale.getDefault();

	@Before
	public void setUp() {
		Cloud.freshAppData();
	}

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
	}

	private static View settings(PanelActivity panel) {
		// Taps the settings nav row and returns the root view of the fragment it shows, which all
		// text and click lookups start from.
		return Nav.open(panel, R.drawable.nav_setting_selector).getView();
	}

	@Test
	public void autoCaptureRowSwitchesTheCameraAutoShot() throws Exception {
		View s = settings(Nav.panel().get());
		assertEquals("Auto capture on", Nav.text(s, R.id.card_set_text_auto_photograph));
		// The table row and the setting_choose_photograph view each flip the same setting. A new
		// preview, started after each tap, reads the stored value.
		Nav.click(s, R.id.card_set_table_auto_photograph);
		assertEquals("Auto capture off", Nav.text(s, R.id.card_set_text_auto_photograph));
		assertFalse(cameraAutoShot());
		Nav.click(s, R.id.setting_choose_photograph);
		assertEquals("Auto capture on", Nav.text(s, R.id.card_set_text_auto_photograph));
		assertTrue(cameraAutoShot());
	}

	@Test
	public void pullToCaptureRowSwitchesPagingInECardSearch() {
		View s = settings(Nav.panel().get());
		// Off leaves the e-card search list with paging DISABLED; on gives PULL_FROM_END.
		Nav.click(s, R.id.card_set_table_pull_to_capture);
		assertEquals("Pull down to scan: off", Nav.text(s, R.id.card_set_text_pull_to_capture));
		assertEquals(Mode.DISABLED, eCardSearchPaging());
		Nav.click(s, R.id.setting_choose_pull_to_capture);
		assertEquals("Pull down to scan: on", Nav.text(s, R.id.card_set_text_pull_to_capture));
		assertEquals(Mode.PULL_FROM_END, eCardSearchPaging());
	}

	@Test
	public void readAloudRowsDecideWhatTheCardCheckSpeaks() {
		// Read-aloud needs both a Chinese locale and a TTS engine. The next two tests each drop
		// one of them.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		installTtsEngine();
		View s = settings(Nav.panel().get());
		assertEquals("Read-aloud on", Nav.text(s, R.id.card_set_text_tts));
		assertEquals(View.VISIBLE, s.findViewById(R.id.engine_info).getVisibility());
		// With read-aloud on, tapping the card check's name field speaks the name.
		assertEquals("Zhang San", spokenByCardCheck());

		// Ticking check_num stops the name being spoken.
		Nav.click(s, R.id.check_num);
		assertNull(spokenByCardCheck());
		Nav.click(s, R.id.card_set_table_tts);
		assertEquals("Read-aloud off", Nav.text(s, R.id.card_set_text_tts));
		// Switching read-aloud off also clears check_num.
		assertFalse(((CheckBox) s.findViewById(R.id.check_num)).isChecked());
		assertNull(spokenByCardCheck());
		Nav.click(s, R.id.setting_choose_tts);
		assertEquals("Read-aloud on", Nav.text(s, R.id.card_set_text_tts));
		// check_num stayed cleared, so the name is spoken again once read-aloud is back on.
		assertEquals("Zhang San", spokenByCardCheck());

		Nav.click(s, R.id.tts_help_button);
		Dialog help = ShadowDialog.getLatestDialog();
		assertEquals("Read aloud", Nav.text(help.getWindow().getDecorView(), R.id.text_tts_help_title));
		assertTrue(Nav.text(help.getWindow().getDecorView(), R.id.text_tts_help).startsWith("Read-aloud uses"));
	}

	@Test
	public void withoutATtsEngineReadAloudIsSwitchedOffAndNumbersOnlyLeftAlone() {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		PanelActivity panel = Nav.panel().get();
		settings(panel);
		// The assertions read the view from the second opening of the screen.
		View s = settings(panel);
		assertEquals("Read-aloud off", Nav.text(s, R.id.card_set_text_tts));
		assertFalse(((CheckBox) s.findViewById(R.id.check_num)).isChecked());
	}

	@Test
	public void outsideAChineseLocaleReadAloudIsHiddenAndOff() {
		installTtsEngine();
		View s = settings(Nav.panel().get());
		// The default locale is used here, since tearDown restored it; even with an engine
		// installed the row is hidden and nothing is spoken.
		assertEquals(View.GONE, s.findViewById(R.id.card_set_tts).getVisibility());
		assertNull(spokenByCardCheck());
	}

	@Test
	public void accountRowsLogInSyncAndLogOutKeepingTheCards() throws Exception {
		// The cloud is set up with a registered account, so the login below succeeds.
		Cloud.setUp();
		Cloud.register("mei@example.com", "secret1");
		ActivityController<PanelActivity> panel = Nav.panel();
		final View s = settings(panel.get());
		assertEquals("Log in or register", Nav.text(s, R.id.setting_account_content));
		// The sync row stays hidden while logged out.
		assertEquals(View.GONE, s.findViewById(R.id.synchronize_cards).getVisibility());

		Nav.click(s, R.id.setting_account);
		Intent intent = shadowOf(panel.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText("mei@example.com");
		((EditText) login.findViewById(R.id.et_pwd)).setText("secret1");
		Nav.click(login.getWindow().getDecorView(), R.id.btn_login);
		// Confirms the dialog raised by the login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		}));
		// Waits for the sync that logging in starts to end.
		assertTrue(Cloud.syncEnds());
		// The panel is paused and resumed before the account name is read from the settings view.
		panel.pause().resume();
		assertEquals("mei@example.com", Nav.text(s, R.id.setting_account_content));

		Nav.click(s, R.id.reset_password);
		assertEquals(ResetPwdActivity.class.getName(), shadowOf(panel.get()).getNextStartedActivity().getComponent().getClassName());

		// A local card gives the manual sync something to carry.
		card("Wang Wu");
		Nav.click(s, R.id.synchronize_cards);
		assertEquals("Syncing...", Nav.text(s, R.id.card_setting_textview_synchronize_time));
		// The sync row is disabled while syncing, so its re-enabling marks the end.
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				return s.findViewById(R.id.synchronize_cards).isEnabled();
			}
		}));
		assertEquals("Sync finished", ShadowToast.getTextOfLatestToast());
		assertEquals("Sync your cards with the cloud", Nav.text(s, R.id.card_setting_textview_synchronize_time));

		s.findViewById(R.id.setting_account).performLongClick();
		// The neutral button logs out and keeps the cards; the next test's positive button deletes
		// them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Nav.settle();
		assertEquals("Log in or register", Nav.text(s, R.id.setting_account_content));
		assertFalse(App.get().isLogin());
		assertTrue(DB.get().getAllName().contains("Wang Wu"));
	}

	@Test
	public void logOutIsRefusedWhileSyncingAndDeletingEmptiesTheCardCase() throws Exception {
		// The logged-in state is written straight into preferences, with no cloud behind it.
		Common.editPreference("login_state", "login_state_in");
		Common.editPreference("login_account_name", "mei@example.com");
		card("Wang Wu");
		PanelActivity panel = Nav.panel().get();
		final View s = settings(panel);

		// A progress below 100 counts as a running sync, so the long press only shows the refusal
		// dialog.
		App.progress = 40f;
		s.findViewById(R.id.setting_account).performLongClick();
		assertEquals("Cannot log out now", Nav.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title));
		assertTrue(App.get().isLogin());

		// At 100 the log-out dialog appears. Its positive button logs out and empties the card
		// database.
		App.progress = 100f;
		s.findViewById(R.id.setting_account).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Log in or register".equals(Nav.text(s, R.id.setting_account_content));
			}
		}));
		assertFalse(App.get().isLogin());
		assertTrue(DB.get().getAllName().isEmpty());
	}

	@Test
	public void clearAccountChoiceRowMakesTheCardCheckAskForAccountsAgain() {
		// An account choice is stored so the row has something to clear. Afterwards, saving in the
		// card check asks for accounts again.
		Common.editPreference("selected_local_accounts", "[]");
		View s = settings(Nav.panel().get());
		Nav.click(s, R.id.setting_clear_account_setting);
		assertEquals("Local data of the account cleared", ShadowToast.getTextOfLatestToast());
		CardAuditActivity check = cardCheck();
		shadowOf(check).clickMenuItem(R.id.card_audit_save);
		assertEquals(SelectAccountActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateRowFindsNoNewerVersionAndFeedbackRowOpensFeedback() {
		View s = settings(Nav.panel().get());
		// The code keeps the update row hidden ("app update disabled for now"); its path still runs.
		assertEquals(View.GONE, s.findViewById(R.id.card_set_updata).getVisibility());
		// performClick reaches the hidden row, so the update check still runs.
		Nav.click(s, R.id.card_set_updata);
		assertEquals("You already have the latest version", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the check stops with its own toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Nav.click(s, R.id.card_set_updata);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

		// The feedback service counts its openings, so one tap must add exactly one.
		int opened = UMFeedbackService.opened;
		Nav.click(s, R.id.card_set_feedback);
		assertEquals(opened + 1, UMFeedbackService.opened);
	}

	@Test
	public void aboutShowsTheIntroductionWithTheVersion() {
		View a = Nav.open(Nav.panel().get(), R.drawable.nav_about_selector).getView();
		assertEquals("Product introduction", Nav.text(a, R.id.about_text_title));
		String intro = Nav.text(a, R.id.textIntroduction);
		assertTrue(intro, intro.startsWith("Card Scanner, version 1.0\n\nScan business cards"));
		assertTrue(intro.endsWith("find contacts."));
	}

	/** Saves a card as the program's save path does. */
	private static void card(String name) {
		Contact c = new Contact();
		c.setName(new StructuredName(name));
		c.setCreateTime(System.currentTimeMillis());
		// The create time is set before saving.
		DB.get().addContact(c, false);
	}

	// ---- where the settings are read ----

	/** The auto-shot switch of the camera screen as it starts. */
	private static boolean cameraAutoShot() throws Exception {
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		// Removes any process-wide handler, so one installed while the preview started does not
		// outlive this check.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The auto-shot flag is private, so it is read by reflection after setup.
		Field f = PreviewActivity.class.getDeclaredField("isAutoShotOpened");
		f.setAccessible(true);
		return f.getBoolean(preview);
	}

	private static Mode eCardSearchPaging() {
		ECardSearchActivity search = Robolectric.buildActivity(ECardSearchActivity.class).setup().get();
		return ((PullToRefreshListView) search.findViewById(R.id.ecard_search_list)).getMode();
	}

	private static void installTtsEngine() {
		ResolveInfo engine = new ResolveInfo();
		engine.activityInfo = new ActivityInfo();
		engine.activityInfo.packageName = "com.example.tts";
		engine.activityInfo.name = "com.example.tts.CheckData";
		// Registering an activity for ACTION_CHECK_TTS_DATA makes the package manager report an
		// engine.
		shadowOf(App.get().getPackageManager()).addResolveInfoForIntent(
				new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engine);
	}

	/** The card check screen with a recognised card named Zhang San. */
	private static CardAuditActivity cardCheck() {
		ContactData card = new ContactData();
		card.addItem(new Item(0, "name", "Zhang San", null));
		// The recognised result must be handed over before the card check starts, since the screen
		// reads it on start.
		DataTruck.get().setrResult(card);
		CardAuditActivity check = Robolectric.buildActivity(CardAuditActivity.class).setup().get();
		Nav.settle();
		return check;
	}

	/** What the card check screen says when its name field is tapped (null: nothing). */
	private static String spokenByCardCheck() {
		CardAuditActivity check = cardCheck();
		firstField(check.getWindow().getDecorView()).performClick();
		Nav.settle();
		// Yields the last text spoken by the most recent TTS instance, or null if none was spoken.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	private static CardAuditUIItem firstField(View v) {
		// Depth-first in child order; unlike Nav.withText, invisible views are searched too.
		if (v instanceof CardAuditUIItem) {
			return (CardAuditUIItem) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CardAuditUIItem item = firstField(((ViewGroup) v).getChildAt(i));
			if (item != null) {
				return item;
			}
		}
		return null;
	}
}
