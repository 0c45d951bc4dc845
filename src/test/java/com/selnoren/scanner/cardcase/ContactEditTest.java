/*
 * Robolectric tests drive the contact editor from a stored contact through to the database,
 * broadcasts and the detail screen. Each test stores contacts with Cards and opens
 * ContactEditActivity, either directly or from a ContactDetailActivity menu. A started child
 * screen does not run by itself here, so the tests take its intent from the shadow, start it
 * themselves and hand its result back with onActivityResult or receiveResult. Gallery answers
 * media-store queries for the portrait test once registered under the media authority.
 */
package com.selnoren.scanner.cardcase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

	/** The program's DB outlives a test under Robolectric: leave no cards behind. */
	@After
	public void forgetCards() {
		DB.get().deleteAllData();
	}

	/**
	 * Opens the editor straight on a stored contact, without a detail screen; the editor is given
	 * only contact_id, so c must already carry the id the DB assigned.
	 */
	static ContactEditActivity editor(Contact c) {
		return Cards.start(ContactEditActivity.class, new Intent(App.get(), ContactEditActivity.class)
				.putExtra("intent_flag_action", 3).putExtra("contact_id", c.getId()));
	}

	/**
	 * Returns the index-th row of one editor section, e.g. row(editor, R.id.lnr_edit_phone, 0) is
	 * the first phone row; an index past the end yields null from getChildAt, and a child that is
	 * not a ContactEditItem throws ClassCastException on the cast.
	 */
	static ContactEditItem row(Activity editor, int layout, int index) {
		return (ContactEditItem) ((ViewGroup) editor.findViewById(layout)).getChildAt(index);
	}

	/** Taps a row's pencil and runs the EditItemActivity it starts; returns that screen. */
	static EditItemActivity editRow(ContactEditActivity editor, ContactEditItem row) {
		// getNextStartedActivityForResult takes the intent off the shadow's queue, so each call
		// reads the next started screen, not the same one again.
		row.findViewById(R.id.imgBtn_edit_item_edit).performClick();
		return Cards.start(EditItemActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
	}

	/** Saves the EditItemActivity and hands its result back to the editor. */
	static void saveItem(ContactEditActivity editor, EditItemActivity item, int requestCode) {
		Cards.menu(item, R.id.menu_edit);
		// The saved screen's code and intent are passed on by hand; requestCode must match what
		// the editor expects, and these tests pass 104 for an existing row and 105 for a newly
		// added one.
		editor.onActivityResult(requestCode, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		Cards.idle(0);
	}

	/**
	 * Throws IndexOutOfBoundsException if nothing has been broadcast yet; otherwise the most
	 * recent intent wins, so earlier broadcasts are ignored.
	 */
	static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(App.get()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void editedCompanyAndPhoneLabelAreSavedAndShown() throws Exception {
		// A second contact b gives the detail pager another page, which is used at the end to page
		// away and back.
		Contact a = Cards.store("Li Ming", "Acme", false);
		Contact b = Cards.store("Wang Fang", "Beta", false);
		ContactDetailActivity detail = Cards.detail(a, a, b);
		Cards.menu(detail, R.id.txt_dialog_edit);
		ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		ContactEditActivity editor = Cards.start(ContactEditActivity.class, edit.intent);

		EditItemActivity company = editRow(editor, row(editor, R.id.lnr_edit_org, 0));
		assertEquals("Acme", ((TextView) company.findViewById(R.id.edit_item_edit)).getText().toString());
		((TextView) company.findViewById(R.id.edit_item_edit)).setText("Acme Ltd");
		saveItem(editor, company, 104);
		EditItemActivity phone = editRow(editor, row(editor, R.id.lnr_edit_phone, 0));
		phone.findViewById(R.id.edit_item_label).performClick();
		Cards.pick("Work phone");
		saveItem(editor, phone, 104);
		// The new label shows on the editor row before the contact itself is saved.
		assertEquals("Work phone", row(editor, R.id.lnr_edit_phone, 0).getLabel().getText().toString());
		Cards.menu(editor, R.id.menu_edit);

		Contact saved = DB.get().getContact(a.getId());
		assertEquals("Acme Ltd", saved.getPrimaryCompany());
		// The title was never edited, so this checks that saving the company row leaves the stored
		// title as Cards.store wrote it.
		assertEquals("Manager", saved.getPrimaryTitle());
		assertEquals(1, saved.getPhones().size());
		assertEquals("Work phone", saved.getPhones().get(0).getLabel());
		assertEquals("scanner.action.local_edit", lastBroadcast().getAction());
		assertEquals(a.getId(), lastBroadcast().getLongExtra("contact_id", -1));
		assertTrue(editor.isFinishing());

		// The editor's result goes back to the detail screen, which must then show the edited
		// company and phone label.
		shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(Cards.texts(detail).contains("Acme Ltd"));
		assertTrue(Cards.texts(detail).contains("Work phone"));
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager_detail_card);
		// Paging to b and back to a makes the first page show again, and it must still show the
		// edited company.
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		Cards.idle(0);
		assertTrue(Cards.texts(detail).contains("Acme Ltd"));
	}

	@Test
	public void rowsAreAddedAndRemoved() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactEditActivity editor = editor(c);
		editor.findViewById(R.id.imgBtn_edit_add).performClick();
		Cards.pick("Note");
		Intent add = shadowOf(editor).getNextStartedActivityForResult().intent;
		// Choosing Note in the add list starts the row editor with item_tag note.
		assertEquals("note", add.getStringExtra("item_tag"));
		EditItemActivity note = Cards.start(EditItemActivity.class, add);
		((TextView) note.findViewById(R.id.edit_item_edit)).setText("Met at the fair");
		saveItem(editor, note, 105);
		assertTrue(Cards.texts(editor).contains("Met at the fair"));

		ContactEditItem phone = row(editor, R.id.lnr_edit_phone, 0);
		phone.findViewById(R.id.imgBtn_edit_item_edit).performClick();
		// The pencil is tapped only so the editor knows which row is being edited; RESULT_DEL with
		// no data then removes that row.
		editor.onActivityResult(104, EditItemActivity.RESULT_DEL, null);
		Cards.idle(2000);
		assertEquals(0, ((ViewGroup) editor.findViewById(R.id.lnr_edit_phone)).getChildCount());
		Cards.menu(editor, R.id.menu_edit);

		Contact saved = DB.get().getContact(c.getId());
		// With the only phone deleted, the stored contact has a null phone list rather than an
		// empty one.
		assertNull(saved.getPhones());
		assertEquals("Met at the fair", saved.getNote().get(0).getNote());
	}

	/** The gallery's media store: image row n is the file DCIM/n.jpg. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { Constants.SDCARD + "/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded; every write method below changes
			// nothing.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void portraitFromCameraOrGalleryIsCroppedAndSaved() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactEditActivity editor = editor(c);
		editor.findViewById(R.id.contact_edit_thumb).performClick();
		// Item 1 of the portrait dialog is the gallery pick and, further down, item 0 is the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The provider is registered before the pick result is delivered, since the editor reads
		// the image path from the returned content URI.
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request gets a file URI for the picked image's path, not the content URI the
		// pick returned.
		assertEquals(Uri.fromFile(new File(Constants.SDCARD + "/DCIM/7.jpg")), crop.getData());

		editor.findViewById(R.id.contact_edit_thumb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A green picture is written at the camera's EXTRA_OUTPUT path before the result arrives,
		// so the crop request has a real file behind its URI.
		Cards.picture(photo.getPath(), Color.GREEN);
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(photo, crop.getData());
		assertEquals(100, crop.getIntExtra("outputX", 0));
		// The crop answers with a 200×200 bitmap, yet the saved thumbnail is checked to be 100
		// wide, matching outputX.
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);
		shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Cards.menu(editor, R.id.menu_edit);

		assertEquals(c.getDefaultThumbPicPath(), DB.get().getContact(c.getId()).getFirstCardThumbnail());
		Bitmap saved = BitmapFactory.decodeFile(c.getDefaultThumbPicPath());
		assertEquals(100, saved.getWidth());
		// A fresh detail screen must show the new portrait, checked by its colour.
		assertEquals(Color.GREEN, Cards.colour((ImageView) Cards.detail(c).findViewById(R.id.img_detail_portrait)));
	}

	@Test
	public void deleteFromTheEditorClosesTheDetail() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactDetailActivity detail = Cards.detail(c);
		Cards.menu(detail, R.id.txt_dialog_edit);
		ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		ContactEditActivity editor = Cards.start(ContactEditActivity.class, edit.intent);
		// Delete asks for confirmation; only dialog_ok removes the contact, sends local_delete,
		// and makes the editor's result close the detail screen.
		editor.findViewById(R.id.imgBtn_edit_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertNull(DB.get().getContact(c.getId()));
		assertEquals("scanner.action.local_delete", lastBroadcast().getAction());
		assertEquals(c.getId(), lastBroadcast().getLongExtra("contact_id", -1));
		shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void unsavedOrEmptiedEditsAsksFirst() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactEditActivity editor = editor(c);
		// Phase one: deleting a row and pressing Back must bring up the exit_when_modified
		// question.
		row(editor, R.id.lnr_edit_phone, 0).findViewById(R.id.imgBtn_edit_item_edit).performClick();
		editor.onActivityResult(104, EditItemActivity.RESULT_DEL, null);
		Cards.idle(2000);
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Cards.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(App.get().getString(R.string.exit_when_modified)));

		// Phase two: a changed company then Back keeps the editor open until dialog_ok, and that
		// OK leaves without saving, so the DB still says Acme.
		editor = editor(c);
		EditItemActivity company = editRow(editor, row(editor, R.id.lnr_edit_org, 0));
		((TextView) company.findViewById(R.id.edit_item_edit)).setText("Acme Ltd");
		saveItem(editor, company, 104);
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(editor.isFinishing());
		assertTrue(Cards.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(App.get().getString(R.string.exit_when_modified)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("Acme", DB.get().getContact(c.getId()).getPrimaryCompany());

		// Phase three: every content field in the six sections is blanked; saving then asks
		// edit_contact_empty_delete and keeps both the editor and the stored contact.
		editor = editor(c);
		for (int layout : new int[] { R.id.lnr_edit_name2, R.id.lnr_edit_org, R.id.lnr_edit_phone, R.id.lnr_edit_email,
				R.id.lnr_edit_address, R.id.lnr_edit_website }) {
			ViewGroup rows = (ViewGroup) editor.findViewById(layout);
			for (int i = 0; i < rows.getChildCount(); i++) {
				((ContactEditItem) rows.getChildAt(i)).getContent().setText("");
			}
		}
		Cards.menu(editor, R.id.menu_edit);
		assertFalse(editor.isFinishing());
		assertTrue(Cards.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(App.get().getString(R.string.edit_contact_empty_delete)));
		assertNotNull(DB.get().getContact(c.getId()));
	}

	@Test
	public void cardPictureSlidesInAndTheRowEditorShowsTheSamePart() throws Exception {
		Contact c = Cards.store("Li Ming", "Acme", false);
		ContactEditActivity editor = editor(c);
		ContactEditAnimation card = (ContactEditAnimation) editor.findViewById(R.id.anim_layout);
		// show_img toggles the card picture: the first tap slides it in, the second slides it out
		// and leaves it INVISIBLE.
		editor.findViewById(R.id.show_img).performClick();
		Cards.idle(2000);
		assertTrue(card.isIn());
		assertEquals(View.VISIBLE, card.getVisibility());

		row(editor, R.id.lnr_edit_org, 0).findViewById(R.id.imgBtn_edit_item_edit).performClick();
		Intent edit = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The row editor is told which part of the card is shown through the rect extra, which
		// must equal the card's current rect.
		RectF part = edit.getParcelableExtra("rect");
		assertEquals(card.getCardRect(), part);
		EditItemActivity item = Cards.start(EditItemActivity.class, edit);
		Cards.idle(2000);
		ContactEditAnimation shown = (ContactEditAnimation) item.findViewById(R.id.card_img_layout);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(part, shown.getCardRect());

		editor.findViewById(R.id.show_img).performClick();
		Cards.idle(2000);
		assertFalse(card.isIn());
		assertEquals(View.INVISIBLE, card.getVisibility());
	}
}
