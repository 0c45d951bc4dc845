/*
 * Exercises ContactDetailActivity on cards stored with Cards.store, opened with the intent extras
 * the card list uses. It covers the pager of card pictures (sides, zoom, rotation), the detail
 * rows that start other apps or only show a toast, and the notepad kept with the card. It also
 * covers the menu's edit, share and delete, and the sync broadcasts that reload or drop pages.
 * Started activities, popups, dialogs, toasts and broadcasts are all read back from Robolectric's
 * shadows rather than shown.
 */
package com.selnoren.scanner.cardcase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.CardsFixture;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.SelectPictureActivity;
import com.selnoren.scanner.cardcase.gestureImage.GestureImageView;
import com.selnoren.scanner.cardcase.pager.TouchablePagerAdapter;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

	/** The program's DB outlives a test under Robolectric: leave no cards behind. */
	@After
	public void forgetCards() {
		DB.get().deleteAllData();
	}

	/**
	 * Takes the picture view from the adapter's own page for that position; the cast relies on
	 * each page's first child being the GestureImageView.
	 */
	static GestureImageView card(ContactDetailActivity a, int position) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_detail_card);
		TouchablePagerAdapter adapter = (TouchablePagerAdapter) pager.getAdapter();
		return (GestureImageView) adapter.getView(position).getChildAt(0);
	}

	/**
	 * The cast fails when the drawable is not a BitmapDrawable, unlike Cards.colour, which returns
	 * 0 in that case.
	 */
	static Bitmap shown(GestureImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** Taps a detail row and then the popup's action button; returns the intent started. */
	static Intent action(ContactDetailActivity a, int container) {
		// Tapping the row opens a popup whose button starts the row's app. The result is null when
		// nothing was started, as when a toast is shown instead.
		a.findViewById(container).findViewById(R.id.rel_detail_item).performClick();
		PopupWindow popup = shadowOf(App.get()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_detail_popup_action).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void opensStoredCardWithFieldsBothSidesZoomAndRotate() throws Exception {
		// The card has both sides, so the switcher can flip from the blue front to the red back.
		Contact c = Cards.store("Li Ming", "Acme", true);
		ContactDetailActivity a = Cards.detail(c);
		List<String> texts = Cards.texts(a);
		for (String field : new String[] { "Li Ming", "Acme", "Manager", "13800138000", "li@acme.example",
				"1 Main Street", "100000", "www.acme.example" }) {
			assertTrue(field, texts.contains(field));
		}
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		GestureImageView card = card(a, 0);
		assertEquals(Color.BLUE, Cards.colour(card));
		// the 1280x768 picture is decoded no smaller than the screen's long side
		DisplayMetrics screen = App.get().getResources().getDisplayMetrics();
		assertTrue(shown(card).getWidth() >= Math.max(screen.widthPixels, screen.heightPixels));
		View switcher = a.findViewById(R.id.imgBtn_detail_switcher);
		// The switcher swaps the picture inside the same view, so the view fetched before the
		// click now shows red.
		switcher.performClick();
		assertEquals(Color.RED, Cards.colour(card));

		// Spreading two fingers from a 100 to a 300 pixel span zooms in, and the side switcher is
		// hidden while zoomed.
		Cards.pinch(a.findViewById(R.id.viewpager_detail_card), 100, 300);
		Cards.idle(0);
		assertEquals(View.INVISIBLE, switcher.getVisibility());

		// Rotating swaps the displayed bitmap's sides: a 1280x768 bitmap would come back 768x1280.
		int w = shown(card).getWidth(), h = shown(card).getHeight();
		Cards.menu(a, R.id.txt_dialog_rotate);
		assertEquals(h, shown(card).getWidth());
		assertEquals(w, shown(card).getHeight());
	}

	@Test
	public void addsBackSideFromAGalleryPicture() throws Exception {
		// With only a front picture, the switcher offers a choice dialog instead of flipping, and
		// its item 1 leads to the gallery picker.
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactDetailActivity a = Cards.detail(c);
		a.findViewById(R.id.imgBtn_detail_switcher).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent select = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectPictureActivity.class.getName(), select.getComponent().getClassName());
		assertEquals(8, select.getIntExtra("intent_flag_action", 0));
		// The picker gets the back side's file name, the card's sync id followed by _b.jpg. The
		// detail screen finishes as it hands over.
		assertEquals(c.getSyncId() + "_b.jpg", select.getStringExtra("card_name_current"));
		assertTrue(a.isFinishing());

		SelectPictureActivity gallery = Cards.start(SelectPictureActivity.class, select);
		// Writes a red picture and returns it as the gallery's pick, so the picker passes it on to
		// CardDealActivity.
		String picked = Cards.picture(Constants.SDCARD + "/DCIM/back.jpg", Color.RED);
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
		final CardDealActivity deal = Cards.start(CardDealActivity.class, shadowOf(gallery).getNextStartedActivity());
		// The complete button shows only after the picture processing, which runs off the main
		// thread, so the looper is run until it appears.
		Cards.until(() -> deal.findViewById(R.id.btn_deal_complete).isShown());
		deal.findViewById(R.id.btn_deal_complete).performClick();

		// The new detail screen shows the added back side first, in red, and the switcher flips to
		// the blue front; the DB records the back picture at the card's default back path.
		ContactDetailActivity back = Cards.start(ContactDetailActivity.class, shadowOf(deal).getNextStartedActivity());
		assertEquals(0, ((TabHost) back.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(Color.RED, Cards.colour(card(back, 0)));
		back.findViewById(R.id.imgBtn_detail_switcher).performClick();
		assertEquals(Color.BLUE, Cards.colour(card(back, 0)));
		assertEquals(c.getDefaultBackPicPath(), DB.get().getContact(c.getId()).getFirstCardBackPicture());
	}

	@Test
	public void detailRowsStartTheirApps() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		// A handler is installed for each scheme and CALL_PHONE is granted, so every row's action
		// resolves to an app.
		CardsFixture.installApp(Intent.ACTION_SENDTO, "smsto");
		CardsFixture.installApp(Intent.ACTION_CALL, "tel");
		CardsFixture.installApp(Intent.ACTION_VIEW, "mailto");
		CardsFixture.installApp(Intent.ACTION_VIEW, "geo");
		CardsFixture.installApp(Intent.ACTION_VIEW, "http");
		CardsFixture.installApp(Intent.ACTION_VIEW, "https");
		shadowOf(App.get()).grantPermissions(Manifest.permission.CALL_PHONE);
		ContactDetailActivity a = Cards.detail(c);

		// On the phone row the popup's action sends an SMS, while the row's button with the sms id
		// places the call.
		Intent sms = action(a, R.id.lnr_detail_phone_container);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800138000", sms.getDataString());
		a.findViewById(R.id.lnr_detail_phone_container).findViewById(R.id.imgBtn_detail_item_sms).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13800138000", dial.getDataString());
		assertEquals("mailto:li@acme.example", action(a, R.id.lnr_detail_email_container).getDataString());
		assertEquals("geo:0,0?q=1+Main+Street", action(a, R.id.lnr_detail_address_container).getDataString());
		assertEquals(App.get().getString(R.string.detail_company_search_url) + "Acme",
				action(a, R.id.lnr_detail_org_container).getDataString());
		assertEquals("http://www.acme.example", action(a, R.id.lnr_detail_website_container).getDataString());
	}

	@Test
	public void actionsWithoutAppOrPermissionOnlyTellTheUser() throws Exception {
		// The card is reloaded so the changed website URL is saved over the stored one. This test
		// installs no apps and grants no CALL_PHONE, so the phone actions start nothing and only
		// show a toast.
		Contact c = DB.get().getContact(Cards.store("Li Ming", "Acme", false).getId());
		c.getWebsites().get(0).setUrl("https://acme.example");
		DB.get().updateContact(c);
		ContactDetailActivity a = Cards.detail(c);
		assertNull(action(a, R.id.lnr_detail_phone_container));
		assertEquals(App.get().getString(R.string.detail_msg_no_sms_software), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.lnr_detail_phone_container).findViewById(R.id.imgBtn_detail_item_sms).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(App.get().getString(R.string.detail_msg_no_dial_permission), ShadowToast.getTextOfLatestToast());

		// without a map app the address opens in the browser; an https site stays https
		CardsFixture.installApp(Intent.ACTION_VIEW, "http");
		CardsFixture.installApp(Intent.ACTION_VIEW, "https");
		assertEquals("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=1+Main+Street",
				action(a, R.id.lnr_detail_address_container).getDataString());
		assertEquals("https://acme.example", action(a, R.id.lnr_detail_website_container).getDataString());
	}

	@Test
	public void notepadIsSavedWithTheCard() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		Intent intent = new Intent(App.get(), ContactDetailActivity.class).putExtra("contact_scid", c.getSyncId())
				.putExtra("detail_host_page", 2);
		// Built through an ActivityController so the screen can be paused, stopped and destroyed;
		// the note reaches the DB during that teardown.
		ActivityController<ContactDetailActivity> screen = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup();
		String time = ((TextView) screen.get().findViewById(R.id.txt_detail_notepad_time)).getText().toString();
		((TextView) screen.get().findViewById(R.id.lineEdt_detail_note)).setText("Met at the fair");
		screen.pause().stop().destroy();
		// The stored note is the displayed time, the separator string, then the note text.
		// Reopening the screen splits it back into the time label and the note field.
		assertEquals(time + "cn_selnoren_seperate" + "Met at the fair", DB.get().getContact(c.getId()).getNotepad().getNotepad());

		ContactDetailActivity again = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
		assertEquals("Met at the fair", ((TextView) again.findViewById(R.id.lineEdt_detail_note)).getText().toString());
		assertEquals(time, ((TextView) again.findViewById(R.id.txt_detail_notepad_time)).getText().toString());
	}

	@Test
	public void swipingSavesTheNoteAndTheNextCardKeepsItsOwnTime() throws Exception {
		// The first card gets a note with a fixed time, so a change of the time label after the
		// swipe shows the second card's own notepad.
		Contact a = DB.get().getContact(Cards.store("Li Ming", "Acme", false).getId());
		a.setNotepad(new ContactsContractEntities.Notepad("2020-01-01 10:00cn_selnoren_seperateHello"));
		DB.get().updateContact(a);
		Contact b = Cards.store("Wang Fang", "Beta", false);
		ContactDetailActivity d = Cards.detail(a, a, b);
		TextView time = (TextView) d.findViewById(R.id.txt_detail_notepad_time);
		assertEquals("2020-01-01 10:00", time.getText().toString());
		((TextView) d.findViewById(R.id.lineEdt_detail_note)).setText("Hello again");

		((ViewPager) d.findViewById(R.id.viewpager_detail_card)).setCurrentItem(1);
		// Moving to the second page saves the edited note under the first card with its original
		// time, and empties the note field for the second card.
		Cards.idle(0);
		assertEquals("2020-01-01 10:00cn_selnoren_seperateHello again", DB.get().getContact(a.getId()).getNotepad().getNotepad());
		assertTrue(Cards.texts(d).contains("Wang Fang"));
		assertEquals("", ((TextView) d.findViewById(R.id.lineEdt_detail_note)).getText().toString());
		assertNotEquals("2020-01-01 10:00", time.getText().toString());
	}

	@Test
	public void menuEditsAndSharesTheCard() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactDetailActivity a = Cards.detail(c);
		Cards.menu(a, R.id.txt_dialog_edit);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(3, edit.getIntExtra("intent_flag_action", 0));
		// The edit intent carries the card's row id, not its sync id.
		assertEquals(c.getId(), edit.getLongExtra("contact_id", -1));

		// The SMS share carries the card's share string as its body. The two email shares attach a
		// vCard and a CSV file, read back below. The system share starts nothing and shows a
		// dialog with the account-group text instead.
		Intent sms = share(a, R.id.btn_detail_share_sms);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(c.toShareString(), sms.getStringExtra("sms_body"));
		assertTrue(attachment(share(a, R.id.btn_detail_share_email_vcf)).contains("BEGIN:VCARD"));
		assertTrue(attachment(share(a, R.id.btn_detail_share_email_csv)).contains("Acme"));
		assertNull(share(a, R.id.btn_detail_share_system));
		assertTrue(Cards.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(App.get().getString(R.string.audit_account_kok_group)));
	}

	static Intent share(ContactDetailActivity a, int button) {
		// Opens the export popup, taps one of its buttons and returns the activity started, or
		// null.
		Cards.menu(a, R.id.txt_dialog_export);
		shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static String attachment(Intent mail) throws Exception {
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment is the file behind the EXTRA_STREAM URI, read as UTF-8 text.
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		return new String(java.nio.file.Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
	}

	@Test
	public void deleteRemovesTheCardAndItsPage() throws Exception {
		Contact a = Cards.store("Li Ming", "Acme", false);
		Contact b = Cards.store("Wang Fang", "Beta", false);
		// Both cards are passed as the shown list, so the pager starts with two pages.
		ContactDetailActivity d = Cards.detail(a, a, b);
		ViewPager pager = (ViewPager) d.findViewById(R.id.viewpager_detail_card);
		assertEquals(2, pager.getChildCount());
		delete(d);
		assertNull(DB.get().getContact(a.getId()));
		// The newest broadcast must be the local-delete notice carrying the deleted card's id.
		Intent deleted = shadowOf(App.get()).getBroadcastIntents().get(shadowOf(App.get()).getBroadcastIntents().size() - 1);
		assertEquals("scanner.action.local_delete", deleted.getAction());
		assertEquals(a.getId(), deleted.getLongExtra("contact_id", -1));
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, pager.getChildCount());
		assertTrue(Cards.texts(d).contains("Wang Fang"));
		assertFalse(d.isFinishing());
		// Deleting the last remaining page finishes the screen instead of leaving it empty.
		delete(d);
		assertNull(DB.get().getContact(b.getId()));
		assertTrue(d.isFinishing());
	}

	static void delete(ContactDetailActivity d) {
		Cards.menu(d, R.id.txt_dialog_delete);
		// The menu item only opens a confirmation dialog; the delete runs on its OK button, and
		// idling lets the page removal finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		Cards.idle(0);
	}

	@Test
	public void followsTheSyncBroadcasts() throws Exception {
		Contact a = Cards.store("Li Ming", "Acme", false);
		Contact b = Cards.store("Wang Fang", "Beta", false);
		ContactDetailActivity d = Cards.detail(a, a, b);
		// The DB is changed directly, and then the server-edit broadcast with the sync id makes
		// the screen reload that card.
		Contact edited = DB.get().getContact(a.getId());
		edited.getOrganizations().get(0).setCompany("Acme Ltd");
		DB.get().updateContact(edited);
		App.get().sendBroadcast(new Intent("scanner.action.server_edit").putExtra("contact_scid", a.getSyncId()));
		Cards.idle(0);
		assertTrue(Cards.texts(d).contains("Acme Ltd"));
		// A server-delete broadcast drops that card's page, and dropping the last page finishes
		// the screen.
		App.get().sendBroadcast(new Intent("scanner.action.server_delete").putExtra("contact_scid", b.getSyncId()));
		Cards.idle(0);
		assertEquals(1, ((ViewPager) d.findViewById(R.id.viewpager_detail_card)).getAdapter().getCount());
		App.get().sendBroadcast(new Intent("scanner.action.server_delete").putExtra("contact_scid", a.getSyncId()));
		Cards.idle(0);
		assertTrue(d.isFinishing());
	}
}
