/*
 * Tests importing from the system contacts provider, as Robolectric fakes it, into the app's own
 * card database. Helpers insert groups, raw contacts and data rows through the ContentResolver.
 * The import activity is opened and left to load until its list has one row per contact; rows are
 * then ticked by name and saved. Resulting cards are looked up in DB by display name. The last two
 * tests run ImportSystemContactTask directly, which copies every contact; one of them uses a
 * content observer to hold the task's thread at its first stored card while Cancel is pressed.
 */
package com.selnoren.scanner.importContact;

import static com.selnoren.scanner.CardsFixture.device;
import static com.selnoren.scanner.CardsFixture.idleUntil;
import static com.selnoren.scanner.CardsFixture.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.ContactUris;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.task.ImportSystemContactTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Import from the system contacts: picked ones become cards, with their groups. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * Resolver of the app's context, used both to seed system contacts and to observe the app's
	 * contact URI.
	 */
	private final ContentResolver resolver = App.get().getContentResolver();

	private long group(String title) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Groups.TITLE, title);
		// Returns the new group's id, parsed from the last path segment of the URI the insert
		// returns.
		return Long.parseLong(resolver.insert(ContactsContract.Groups.CONTENT_URI, v).getLastPathSegment());
	}

	private long person(String name) {
		// The raw contact row carries no values; the name goes in as a separate structured-name
		// data row.
		long raw = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())
				.getLastPathSegment());
		row(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", name);
		return raw;
	}

	/** One data row: mimetype, then column/value pairs. */
	private void row(long raw, String mimetype, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, mimetype);
		// Arguments after the mimetype must come in pairs, with the column at even index i and its
		// value at i + 1.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			// Byte arrays stay blobs for photo rows; every other value is stored as its string, so
			// a type constant such as TYPE_MOBILE goes in as text.
			if (value instanceof byte[]) v.put((String) columnsAndValues[i], (byte[]) value);
			else v.put((String) columnsAndValues[i], String.valueOf(value));
		}
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	private static byte[] photo() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40×40 bitmap compressed to JPEG gives real image bytes for a photo row.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static Contact cardNamed(String name) {
		Contact found = null;
		for (Contact c : DB.get().getAllContacts()) {
			if (c.getName() != null && name.equals(c.getName().getDisplayName())) {
				// Fails the test if two cards share the name, which would mean a contact was
				// imported twice.
				assertTrue("one card named " + name, found == null);
				found = c;
			}
		}
		// Re-reads the card by id and returns that; the list entries serve only to match names.
		return found == null ? null : DB.get().getContact(found.getId());
	}

	private ImportFromSystemActivity open(final int rows) throws Exception {
		final ImportFromSystemActivity a = Robolectric.buildActivity(ImportFromSystemActivity.class).setup().get();
		// The list loads asynchronously; the expected row count is the number of system contacts
		// seeded.
		idleUntil(() -> list(a).getAdapter().getCount() == rows);
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.import_from_system_contact_list);
	}

	private static void tick(Activity a, String name) {
		ListView list = list(a);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row with this name is clicked, and a name that is not listed clicks nothing.
			if (name.equals(((ImportFromSystemItem) list.getAdapter().getItem(i)).getName())) {
				// Builds the row's view through the adapter and clicks its layout, as a tap on the
				// row would.
				list.getAdapter().getView(i, null, list).findViewById(R.id.import_from_system_layout).performClick();
			}
		}
	}

	@Test
	public void pickedSystemContactsBecomeCardsInTheirGroups() throws Exception {
		device();
		// The nanoTime remainder keeps the title at most six characters, for example F12345.
		String friends = "F" + (System.nanoTime() % 100000);
		long friendsId = group(friends);
		// A 20-character title, which the last assertion expects the import to drop.
		long longId = group("Colleagues from 2012");
		long zhou = person("周芷若");
		row(zhou, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "13800138000", "data2", CommonDataKinds.Phone.TYPE_MOBILE);
		row(zhou, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "zhou@example.com", "data2", CommonDataKinds.Email.TYPE_WORK);
		row(zhou, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "峨眉", "data4", "掌门");
		row(zhou, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", friendsId);
		row(zhou, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", longId);
		row(zhou, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "data15", photo());
		long tom = person("Tom Import");
		row(tom, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "010-5555", "data2", CommonDataKinds.Phone.TYPE_WORK);
		row(tom, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "010-6666", "data2", CommonDataKinds.Phone.TYPE_FAX_WORK);
		row(tom, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", friendsId);
		// A third contact that is never ticked, so the list is expected to hold three rows.
		person("Left Behind");
		ImportFromSystemActivity a = open(3);

		tick(a, "周芷若");
		tick(a, "Tom Import");
		shadowOf(a).clickMenuItem(R.id.import_save);
		// Saving runs asynchronously; the activity finishing marks the end of the import.
		idleUntil(a::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Contact z = cardNamed("周芷若");
		assertEquals(3, z.getCardSource());
		assertEquals("13800138000", z.getPhones().get(0).getNumber());
		assertEquals(label(R.array.type_phone, 1), z.getPhones().get(0).getLabel());
		assertEquals(label(R.array.type_email, 1), z.getEmails().get(0).getLabel());
		assertEquals("峨眉", z.getOrganizations().get(0).getCompany());
		assertEquals("掌门", z.getOrganizations().get(0).getTitle());
		assertTrue(new File(z.getDefaultThumbPicPath()).isFile()); // the photo
		assertTrue(new File(z.getDefaultFrontPicPath()).isFile()); // a default card drawn from the fields
		Contact t = cardNamed("Tom Import");
		assertEquals(label(R.array.type_phone, 3), t.getPhones().get(0).getLabel());
		// The work fax takes the separate fax string rather than an entry of the phone type array.
		assertEquals(App.get().getString(R.string.fax), t.getPhones().get(1).getLabel());
		assertEquals(null, cardNamed("Left Behind"));

		// The imported group is looked up locally by the same title.
		long localFriends = DB.get().getGroup(friends);
		assertTrue(DB.get().isContactInGroup(z.getId(), localFriends));
		assertTrue(DB.get().isContactInGroup(t.getId(), localFriends));
		assertFalse(DB.get().isGroupExisted("Colleagues from 2012")); // titles of 10 or more are left out
	}

	@Test
	public void nothingIsImportedWithoutATickAndTheRadioButtonsTickAll() throws Exception {
		device();
		person("Radio One");
		person("Radio Two");
		ImportFromSystemActivity a = open(2);
		shadowOf(a).clickMenuItem(R.id.import_save);
		// Saving with nothing ticked only shows a toast and leaves the activity open.
		assertEquals(App.get().getString(R.string.no_contact_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		RadioGroup radio = (RadioGroup) a.findViewById(R.id.radioGroup_export_select);
		// All ticks both rows and reverse turns that into none, so the single tick that follows
		// leaves only the second contact chosen.
		radio.check(R.id.radioBtn_export_all);
		radio.check(R.id.radioBtn_export_reverse);
		tick(a, "Radio Two");
		shadowOf(a).clickMenuItem(R.id.import_save);
		idleUntil(a::isFinishing);
		assertEquals(null, cardNamed("Radio One"));
		assertNotNull(cardNamed("Radio Two"));
	}

	@Test
	public void theBulkTaskCopiesEverySystemContact() throws Exception {
		device();
		long ann = person("Bulk Ann");
		// A phone row with its type and label columns filled, so the bulk copy is checked to carry
		// the number over.
		row(ann, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "13700000001", "data2", 2, "data3", "Cell");
		person("Bulk Ben");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicBoolean finished = new AtomicBoolean();
		// The callback runs when the task ends, and the flag lets idleUntil wait for that.
		new ImportSystemContactTask(host, () -> finished.set(true)).execute();
		idleUntil(finished::get);

		assertEquals("13700000001", cardNamed("Bulk Ann").getPhones().get(0).getNumber());
		assertNotNull(cardNamed("Bulk Ben"));
	}

	@Test
	public void cancelStopsTheBulkTaskAtTheNextContact() throws Exception {
		device();
		// Empties the card database, so the final count holds only cards this task stored.
		DB.get().deleteAllData();
		person("Stop Ann");
		person("Stop Ben");
		person("Stop Cid");
		final CountDownLatch stored = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// the task's thread waits at its first stored card until Cancel has been pressed
		resolver.registerContentObserver(ContactUris.CONTACTS, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				// Only the first notification blocks; later ones pass straight through.
				if (stored.getCount() > 0) {
					stored.countDown();
					try {
						// The timeout bounds the wait, so the test cannot hang if Cancel never
						// comes.
						cancelled.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// Cancel interrupts the task's thread; the card is still stored.
					}
				}
			}
		});
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicBoolean finished = new AtomicBoolean();
		new ImportSystemContactTask(host, () -> finished.set(true)).execute();
		// Cancel is pressed only after the first card has been stored.
		assertTrue(stored.await(5, TimeUnit.SECONDS));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper so the cancel handling is done before the task's thread is let go.
		shadowOf(Looper.getMainLooper()).idle();
		// Releases the blocked task thread, which should then stop before the next contact.
		cancelled.countDown();
		idleUntil(finished::get);

		// Of the three contacts, only the card stored before Cancel remains.
		assertEquals(1, DB.get().getAllContacts().size());
	}
}
