/*
 * Tests the screen that checks recognised fields. audit() builds its input the way
 * CardDealActivity does: a JPEG whose comment lines hold the card's text goes through the
 * recognition engine, and the JSON result is parsed with its image regions into ContactData and
 * left on DataTruck. CardAuditActivity is then launched to read it. The tests answer each screen
 * it starts by hand, pass result codes and intents back with receiveResult, and check rows, spoken
 * text, sounds and stored contacts.
 */
package com.selnoren.scanner.cardaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.Scan;
import com.selnoren.scanner.carddeal.CardAnimation;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.engine.RecogEngine;
import com.selnoren.scanner.sound.SoundManager;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.ContactData;
import com.selnoren.scanner.util.JsonTool;
import com.selnoren.scanner.util.Ref_Img_Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Checking the recognised fields: the engine's result as rows, editing, adding, reading, saving. */
@RunWith(RobolectricTestRunner.class)
public class CardAuditTest {

	@Before
	public void setUp() {
		// Each test starts from Scan's device set-up before any activity is built.
		Scan.device();
	}

	/** The engine reads the picture's comment; known fields become rows of their sections. */
	@Test
	public void engineResultIsParsedIntoSectionRows() throws Exception {
		// Keys match regardless of case and of a space after the colon, and rows come out in
		// section order, not comment order. The title and the empty email give no row here, and
		// the double quotes around Acme come back as single quotes.
		Activity audit = audit("Name: Li Lei", "MOBILE:138 0013 8000", "title:Boss", "company:\"Acme\" Ltd",
				"worktel:010-65520000", "email:", "note:Met in Shanghai");
		assertEquals(Arrays.asList("Name", "Li Lei", "Company", "'Acme' Ltd", "Mobile", "138 0013 8000",
				"Work phone", "010-65520000", "Note", "Met in Shanghai"), Scan.fields(audit));
		// the first row's image strip from the card, 40 px high, is shown at the top
		Bitmap strip = ((BitmapDrawable) ((ImageView) audit.findViewById(R.id.audit_image)).getDrawable()).getBitmap();
		// The strip has a height of 40 px here.
		assertEquals(40, strip.getHeight());

		RecogEngine engine = RecogEngine.getInstance();
		// With only a title and an empty email, recognition reports rotation -1 and no result
		// string. A RESULT entry that names NAME with nothing else parses to null.
		engine.recogImgByJpg(Scan.photo(640, 480, "title:Boss", "email:"));
		assertEquals(-1, engine.getRotate());
		assertNull(engine.getRecResult());
		assertNull(JsonTool.parseRecogResult("{\"RESULT\":[{\"FIELD\":\"NAME\"}]}", new Ref_Img_Data[1]));
	}

	@Test
	public void fieldIsEditedWithItsImageShown() throws Exception {
		Activity audit = audit("name:Li Lei", "mobile:13800138000");
		CardAuditUIItem mobile = ((CardAuditUISection) audit.findViewById(R.id.audit_tel_layout)).getChildAt(0);
		mobile.findViewById(R.id.audit_edit).performClick();
		Intent ask = shadowOf(audit).getNextStartedActivity();
		// The edit request carries the row's image region from the card under refImg.
		Ref_Img_Data region = ask.getParcelableExtra("refImg");
		CardAuditEditActivity edit = Scan.launch(ask);
		EditText value = (EditText) edit.findViewById(R.id.et_field_value);
		value.requestFocus();
		Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.audit_edit_image)).getDrawable()).getBitmap();
		// The region is scaled to 40 px high with its aspect kept and the width truncated to int:
		// a 300 by 60 region shows 200 px wide.
		assertEquals((int) (40f * region.getWidth() / region.getHeight()), shown.getWidth());

		value.setText("13900139000");
		shadowOf(edit).clickMenuItem(R.id.card_audit_save);
		// Saving sets RESULT_CODE_AUDIT_EDIT_SAVE. The row takes the new value only once that
		// result is delivered back, and its key stays Mobile.
		assertEquals(CardAuditActivity.RESULT_CODE_AUDIT_EDIT_SAVE, shadowOf(edit).getResultCode());
		shadowOf(audit).receiveResult(ask, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("13900139000", mobile.getValue());
		assertEquals("Mobile", mobile.getKey());
	}

	@Test
	public void fieldIsAddedThroughTheAddScreen() throws Exception {
		Activity audit = audit("name:Li Lei");
		audit.findViewById(R.id.audit_add).performClick();
		Intent askAdd = shadowOf(audit).getNextStartedActivity();
		CardAuditAddActivity add = Scan.launch(askAdd);
		ListView list = listIn(add.getWindow().getDecorView());
		// Name is not among the fields offered for adding.
		assertFalse(Scan.texts(list).contains("Name"));
		int web = Scan.texts(list).indexOf("Website");
		// Website's index among the list's texts is used as the row position, the child index and
		// the id.
		list.performItemClick(list.getChildAt(web), web, web);

		Intent askValue = shadowOf(add).getNextStartedActivity();
		CardAuditEditActivity edit = Scan.launch(askValue);
		((EditText) edit.findViewById(R.id.et_field_value)).setText("www.acme.example");
		shadowOf(edit).clickMenuItem(R.id.card_audit_save);
		shadowOf(add).receiveResult(askValue, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Receiving the saved value ends the add screen. Its own result then carries the new field
		// on to the check screen, which is given a second of looper time to show it.
		assertTrue(add.isFinishing());
		shadowOf(audit).receiveResult(askAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		Scan.idle(1000);

		CardAuditUISection webSection = (CardAuditUISection) audit.findViewById(R.id.audit_web_layout);
		assertEquals(Arrays.asList("Website", "www.acme.example"), Scan.texts(webSection));
		// a row typed in has no image from the card: editing it shows none
		webSection.getChildAt(0).findViewById(R.id.audit_edit).performClick();
		CardAuditEditActivity again = Scan.launch(shadowOf(audit).getNextStartedActivity());
		again.findViewById(R.id.et_field_value).requestFocus();
		// A typed-in row has no image region from the card, so the edit screen hides its image
		// layout.
		assertEquals(View.GONE, again.findViewById(R.id.audit_edit_layout_1).getVisibility());
	}

	/** Tapping a row reads it aloud (a TTS engine is installed); numbers-only plays digit sounds. */
	@Test
	public void tappedFieldIsReadAloud() throws Exception {
		ComponentName tts = new ComponentName("org.example.tts", "org.example.tts.Check");
		// An activity that answers ACTION_CHECK_TTS_DATA makes a text-to-speech engine appear
		// installed, so tapping the name row speaks its value.
		shadowOf(App.get().getPackageManager()).addActivityIfNotPresent(tts);
		shadowOf(App.get().getPackageManager()).addIntentFilterForActivity(tts,
				new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
		Activity audit = audit("name:Li Lei", "mobile:13800138000");
		((CardAuditUISection) audit.findViewById(R.id.audit_name_layout)).getChildAt(0).performClick();
		assertEquals("Li Lei", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// With tts_num_only set, the mobile row is played as digit sounds instead. The test waits
		// until hanyushuzi_1 has played on the manager's private sound pool, read by reflection,
		// then stops playback.
		Common.editPreference("tts_num_only", true);
		audit = audit("mobile:13800138000");
		((CardAuditUISection) audit.findViewById(R.id.audit_tel_layout)).getChildAt(0).performClick();
		final SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "_soundPool");
		Scan.until(() -> shadowOf(pool).wasResourcePlayed(R.raw.hanyushuzi_1));
		SoundManager.getInstance().stopPlay();
	}

	/** Without a stored choice the accounts are asked for; "never ask again" keeps the choice. */
	@Test
	public void accountChoiceIsAskedUntilKept() throws Exception {
		// Counted first so that the check at the end covers exactly the two cards saved here.
		int stored = DB.get().getAllContacts().size();
		Activity audit = audit("name:Zhou Ming");
		shadowOf(audit).clickMenuItem(R.id.card_audit_save);
		Intent ask = shadowOf(audit).getNextStartedActivity();
		assertEquals(SelectAccountActivity.class.getName(), ask.getComponent().getClassName());
		SelectAccountActivity accounts = Scan.launch(ask);
		// Clicks select_account_bottom before saving the choice; the second save below then starts
		// no chooser, which shows the choice was kept.
		accounts.findViewById(R.id.select_account_bottom).performClick();
		shadowOf(accounts).clickMenuItem(R.id.select_account_save);
		shadowOf(audit).receiveResult(ask, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
		final Activity first = audit;
		// The check screen finishes some time after the account result arrives, so the test polls
		// for it.
		Scan.until(() -> first.isFinishing());

		final Activity second = audit("name:Qian Hong");
		shadowOf(second).clickMenuItem(R.id.card_audit_save);
		assertNull(shadowOf(second).getNextStartedActivity());
		Scan.until(() -> second.isFinishing());
		assertEquals(stored + 2, DB.get().getAllContacts().size());
	}

	/**
	 * Searches the view tree depth first for the first ListView and returns null if there is none.
	 * A view that is not a group ends the loop at once.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The check screen as CardDealActivity opens it: the engine has seen the card's pixels
	 * (corners, as CardDealActivity asks first) and recognised the JPEG with these comment lines.
	 */
	private static Activity audit(String... comment) throws Exception {
		byte[] photo = Scan.photo(1000, 600, comment);
		RecogEngine engine = RecogEngine.getInstance();
		// The engine must report a successful initialisation before the card is recognised.
		assertTrue(engine.engInit(0, 0, 0, 0));
		// Corners are asked for first, on the decoded pixels, in the same order CardDealActivity
		// uses; the test needs them to be found.
		assertTrue(CardAnimation.getCorners(BitmapFactory.decodeByteArray(photo, 0, photo.length)) != null);
		engine.recogImgByJpg(photo);
		assertEquals(0, engine.getRotate());
		// The parser pairs the engine's JSON with its reference images, and the resulting
		// ContactData is what CardAuditActivity reads from DataTruck.
		ContactData fields = JsonTool.parseRecogResult(engine.getRecResult(), engine.getRefeImg());
		DataTruck.get().setrResult(fields);
		return Scan.launch(new Intent(App.get(), CardAuditActivity.class));
	}
}
