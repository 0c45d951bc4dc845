/*
 * Each test sets what the microphone will hear with Mic.hears, clicks the control that starts a
 * voice screen, and opens that screen from the captured request with Mic.open. It then moves the
 * app's clock until the recording ends and hands the result back with Mic.answer. Last, it checks
 * the composer intent, the list rows, the stored note or the uploaded names. The card store
 * outlives a test, so emptyStore runs first and each test adds only the cards it needs. Mic.hears
 * has to come before Mic.open, because recording starts while the screen opens.
 */
package com.selnoren.scanner.usc;

import com.selnoren.scanner.Start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.CardsFixture;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.P;

import cn.gardario.asr.f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Dictation into the SMS and mail composers, voice search, voice notes and messages, the record screen, name upload. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	private static final String WORDS = "\u660e\u5929\u5f00\u4f1a"; // 明天开会
	private static final String ZHANG = "\u5f20\u4e09"; // 张三
	private static final String LI = "\u674e\u56db"; // 李四

	/** The database outlives a test (ContactDbHelper keeps the first one): start from an empty store. */
	@Before
	public void emptyStore() {
		DB.get().deleteAllData();
	}

	/** An app on the device for this action and data scheme (SMS sending allowed). */
	private static void app(String action, String scheme) {
		shadowOf(App.get()).grantPermissions("android.permission.SEND_SMS");
		CardsFixture.installApp(action, scheme);
	}

	/** Clicks the nav row with this item id; returns the dictation it starts for a result. */
	private static Intent navRow(PanelActivity panel, long id) {
		// The adapter's item ids are the rows' drawable ids, so matching getItemId against
		// R.drawable.nav_msg_sel or nav_mail_sel finds the row; the loop does not break, so every
		// row with that id is clicked.
		ListView list = ((ListFragment) panel.getSupportFragmentManager().findFragmentById(R.id.nav_frame)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
			}
		}
		return requested(panel);
	}

	private static Intent requested(Activity caller) {
		// If the click started nothing for a result, getNextStartedActivityForResult gives null
		// and reading intent throws, so a missing request fails the test here.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		// Clearing the queue keeps the dictation request from being returned later by
		// getNextStartedActivity, which the tests use to find the composer started after the
		// result comes back.
		shadowOf(caller).clearNextStartedActivities();
		return started;
	}

	/** Speaks into a dictation dialog, waits until the recording has ended, presses Done, hands the result back. */
	private static VoiceDlgActivity dictate(Activity caller, Intent request, String words) throws Exception {
		Mic.hears(words);
		final VoiceDlgActivity dlg = Mic.open(request);
		final View input = dlg.findViewById(R.id.voice_dlg_input);
		// Mic.until gives up after 400 steps of 50 ms, so the recording must end within 20 s of
		// app time.
		Mic.until(() -> input.isEnabled());
		dlg.findViewById(R.id.voice_dlg_btn_done).performClick();
		// The caller gets the dialog's result code and intent and the looper is idled, so any
		// composer started in response is queued before the test asserts on it.
		Mic.answer(caller, request, dlg);
		return dlg;
	}

	@Test
	public void dictatedSmsTextReachesTheComposer() throws Exception {
		app(Intent.ACTION_SENDTO, "smsto");
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
		Intent request = navRow(panel, R.drawable.nav_msg_sel);
		// the SMS dictation stops at the silence after the words; the text waits for Done
		VoiceDlgActivity dlg = dictate(panel, request, WORDS);
		// The dialog keeps the recognised text in its input field even after Done.
		assertEquals(WORDS, ((EditText) dlg.findViewById(R.id.voice_dlg_input)).getText().toString());
		Intent sms = shadowOf(panel).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(WORDS, sms.getStringExtra("sms_body"));
	}

	@Test
	public void mailDictationRecordsThroughSilenceUntilDone() throws Exception {
		app(Intent.ACTION_VIEW, "mailto");
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
		Intent request = navRow(panel, R.drawable.nav_mail_sel);
		Mic.hears(WORDS);
		final VoiceDlgActivity dlg = Mic.open(request);
		// Four seconds of app time is 80 steps of 50 ms, long after the words have been read and
		// only silence remains.
		Mic.run(4000);
		// the mail dictation goes on through the silence after the words
		assertFalse(dlg.findViewById(R.id.voice_dlg_input).isEnabled());
		dlg.findViewById(R.id.voice_dlg_btn_done).performClick();
		// Done ends the recording; the result intent is read only once the dialog is finishing.
		Mic.until(() -> dlg.isFinishing());
		assertEquals(WORDS, shadowOf(dlg).getResultIntent().getStringExtra("recog_result"));
		Mic.answer(panel, request, dlg);
		Intent mail = shadowOf(panel).getNextStartedActivity();
		// The mail composer gets a mailto URI with no address; only the body carries the dictated
		// text.
		assertEquals("mailto:", mail.getDataString());
		assertEquals(WORDS, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void voiceSearchShowsTheSpokenNameAndOpensItsCard() throws Exception {
		Mic.card(ZHANG, null);
		Mic.card(LI, null);
		Mic.card("Wang", null);
		// cardList returns only after all three names are rows, so the filtering checked below
		// starts from a full list.
		final PanelActivity panel = Mic.cardList(new Intent(App.get(), PanelActivity.class), ZHANG, LI, "Wang");
		panel.findViewById(R.id.search_voice).performClick();
		Intent request = requested(panel);
		Mic.hears(ZHANG);
		final VoiceSearchDlgActivity dlg = Mic.open(request);
		Mic.until(() -> dlg.isFinishing());
		// 1000 is also the code the record screen returns together with its text.
		assertEquals(1000, shadowOf(dlg).getResultCode());
		Mic.answer(panel, request, dlg);
		// The list reloads after the result arrives, so the test waits for the other name to go
		// before checking what is left.
		Mic.until(() -> !Mic.rows(panel).contains(LI));
		assertTrue(Mic.rows(panel).contains(ZHANG));
		assertFalse(Mic.rows(panel).contains("Wang"));
		// the one card found opens at once
		Intent detail = shadowOf(panel).getNextStartedActivity();
		// The intent the panel started is built into a real activity to prove it opens the spoken
		// card and does not finish at once.
		ContactDetailActivity shown = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
		assertFalse(shown.isFinishing());
		List<String> texts = new ArrayList<String>();
		Start.collectTexts(shown.getWindow().getDecorView(), texts);
		assertTrue(texts.contains(ZHANG));
	}

	@Test
	public void silenceGivesNoResultAndLeavesTheListAsItWas() throws Exception {
		Mic.card(ZHANG, null);
		Mic.card(LI, null);
		final PanelActivity panel = Mic.cardList(new Intent(App.get(), PanelActivity.class), ZHANG, LI);
		panel.findViewById(R.id.search_voice).performClick();
		Intent request = requested(panel);
		Mic.hears(null);
		final VoiceSearchDlgActivity dlg = Mic.open(request);
		Mic.until(() -> dlg.isFinishing());
		// On silence the search dialog still finishes, with an empty recog_result rather than no
		// result.
		assertEquals("", shadowOf(dlg).getResultIntent().getStringExtra("recog_result"));
		Mic.answer(panel, request, dlg);
		// One second of app time gives the list a chance to change; it must still hold both names
		// and nothing must have been started.
		Mic.run(1000);
		assertTrue(Mic.rows(panel).containsAll(Arrays.asList(ZHANG, LI)));
		assertNull(shadowOf(panel).getNextStartedActivity());
	}

	@Test
	public void voiceMessageOnTheDetailScreenCancelOpensNoComposer() throws Exception {
		Contact c = Mic.card(ZHANG, "13800138000");
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
				new Intent(App.get(), ContactDetailActivity.class).putExtra("contact_scid", c.getSyncId())).setup().get();
		// The phone row lies inside the phone container; clicking it brings up the popup holding
		// the voice button.
		View phone = detail.findViewById(R.id.lnr_detail_phone_container).findViewById(R.id.rel_detail_item);

		phone.performClick();
		shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_detail_popup_voice).performClick();
		Intent request = requested(detail);
		Mic.hears(WORDS);
		VoiceDlgActivity dlg = Mic.open(request);
		// Cancel ends the dictation; after its result is delivered the detail screen must start no
		// composer.
		dlg.findViewById(R.id.voice_dlg_btn_canel).performClick();
		Mic.answer(detail, request, dlg);
		assertNull(shadowOf(detail).getNextStartedActivity());

		// The same row and popup are used a second time, now finishing with Done, to show the
		// cancel left nothing behind.
		phone.performClick();
		shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_detail_popup_voice).performClick();
		dictate(detail, requested(detail), WORDS);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		// The SMS goes to the card's stored mobile number.
		assertEquals("smsto:13800138000", sms.getDataString());
		assertEquals(WORDS, sms.getStringExtra("sms_body"));
	}

	@Test
	public void voiceNoteIsAddedToTheNotepadAndSaved() throws Exception {
		Contact c = Mic.card(ZHANG, null);
		ActivityController<ContactDetailActivity> controller = Robolectric.buildActivity(ContactDetailActivity.class,
				new Intent(App.get(), ContactDetailActivity.class).putExtra("contact_scid", c.getSyncId())).setup();
		ContactDetailActivity detail = controller.get();
		detail.findViewById(R.id.img_detail_note_mic).performClick();
		dictate(detail, requested(detail), WORDS);
		assertEquals(WORDS, ((EditText) detail.findViewById(R.id.lineEdt_detail_note)).getText().toString());
		// Running the controller through pause, stop and destroy makes the screen store the note;
		// the test then reads it back from the database.
		controller.pause().stop().destroy();
		// endsWith allows text before the dictated words in the stored notepad.
		assertTrue(DB.get().getContact(c.getId()).getNotepad().getNotepad().endsWith(WORDS));
	}

	@Test
	public void recordScreenReturnsTheTextOrOffersRetryOnSilence() throws Exception {
		Mic.hears(WORDS);
		final VoiceRecordActivity rec = Mic.open(new Intent(App.get(), VoiceRecordActivity.class));
		Mic.until(() -> rec.isFinishing());
		assertEquals(1000, shadowOf(rec).getResultCode());
		assertEquals(WORDS, shadowOf(rec).getResultIntent().getStringExtra("recog_result"));

		Mic.hears(null);
		final VoiceRecordActivity silent = Mic.open(new Intent(App.get(), VoiceRecordActivity.class));
		// With silence the record screen stays open and shows Retry instead of returning.
		Mic.until(() -> silent.findViewById(R.id.voiceBtnRetry).getVisibility() == View.VISIBLE);
		assertFalse(silent.isFinishing());
		assertEquals(App.get().getString(R.string.usc_canot), ((TextView) silent.findViewById(R.id.voiceTips)).getText().toString());
	}

	@Test
	public void contactNamesAreUploadedAtMostHourly() throws Exception {
		// the app's start may have uploaded the names the last test left: let it end, then forget it
		Mic.run(200);
		// A stored time of 0 puts the last upload far in the past, so the first check must upload.
		P.putLong("key_upload_time", 0);
		Mic.card(ZHANG, null);
		Mic.card(LI, null);
		// The map is compared by identity, so any new upload shows as a different instance.
		final Map before = f.lastUserData();
		UscUpload.get().checkAndUpload();
		Mic.until(() -> f.lastUserData() != before);
		Map sent = f.lastUserData();
		// Entry 1 of the sent map holds the names; comparing as sets ignores their order.
		assertEquals(new HashSet<Object>(Arrays.asList(ZHANG, LI)),
				new HashSet<Object>((List<?>) sent.get(1)));

		Mic.card("Wang", null);
		UscUpload.get().checkAndUpload();
		Mic.run(200);
		// A check within the hour uploads nothing, so the same map instance is still the last one.
		assertSame(sent, f.lastUserData());

		// an hour after the last upload
		P.putLong("key_upload_time", P.getLong("key_upload_time", 0) - 3600 * 1000 - 1);
		UscUpload.get().checkAndUpload();
		Mic.until(() -> f.lastUserData() != sent);
		assertTrue(((List<?>) f.lastUserData().get(1)).contains("Wang"));
	}
}
