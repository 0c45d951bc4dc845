/*
 * Drives the export screen under Robolectric and reads back what each export leaves behind. Each
 * test seeds cards through the fixture, opens ExportContactActivity, then ticks rows or picks a
 * group and fires a menu item. It waits with idleUntil for the finishing dialog or the success
 * toast. It then decodes the new files on the emulated SD card as GBK, or queries the contacts
 * provider for raw contacts, names, phones and organisations. The only state shared across tests
 * is the pair of static latches in HeldContactsProvider, which one test sets before registering
 * that provider. The last two tests call VCFHelper and CSVHelper directly, without the screen, to
 * check type labels, escaping and column placement.
 */
package com.selnoren.scanner.export;

import static com.selnoren.scanner.CardsFixture.card;
import static com.selnoren.scanner.CardsFixture.device;
import static com.selnoren.scanner.CardsFixture.idleUntil;
import static com.selnoren.scanner.CardsFixture.label;
import static com.selnoren.scanner.CardsFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.android.providers.contacts.SystemContactsProvider;
import com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The export screen: chosen cards to vCard files, to a CSV file and into the system contacts. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * Every exported file is decoded with this charset, so the assertions on Chinese names only
	 * match when it agrees with the bytes the exporter wrote.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	private ExportContactActivity open() throws Exception {
		// setup() runs the activity through create, start and resume, but the list fills later, so
		// the wait for a non-empty adapter keeps tick() from finding no rows.
		final ExportContactActivity a = Robolectric.buildActivity(ExportContactActivity.class).setup().get();
		idleUntil(() -> list(a).getAdapter().getCount() > 0);
		return a;
	}

	private static ListView list(ExportContactActivity a) {
		// The pull-to-refresh wrapper holds the real ListView. Its adapter mixes section headers
		// with card rows, as the group test's count of four (two sections, two cards) shows.
		return ((PullToRefreshTouchableItemListView) a.findViewById(R.id.list_export_contacts)).getRefreshableView();
	}

	/** Ticks the cards one by one, as a tap on their rows does. */
	private static void tick(ExportContactActivity a, Contact... cards) {
		ListView list = list(a);
		for (Contact c : cards) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Only rows of view type 1 whose item id equals the card's id are clicked, so
				// section headers are skipped. A card listed in two rows would be toggled twice
				// and end up unticked.
				if (list.getAdapter().getItemViewType(i) == 1 && list.getAdapter().getItemId(i) == c.getId()) {
					// getView with a null convertView inflates a fresh row bound to position i.
					// Clicking its content view runs the same listener a tap would.
					list.getAdapter().getView(i, null, list).findViewById(R.id.cpi_content).performClick();
				}
			}
		}
	}

	private static boolean finishDialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The wait ends only on a dialog that is showing and holds an R.id.dialog_ok view. A
		// dismissed dialog, or one without that button, keeps idleUntil polling.
		return d != null && d.isShowing() && d.findViewById(R.id.dialog_ok) != null;
	}

	private static Map<String, String> newFiles(File dir, List<String> before) throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		// dir must exist here, because File.list() returns null for a missing directory and the
		// loop would throw.
		for (String name : dir.list()) {
			if (!before.contains(name)) {
				// Only names absent from the earlier snapshot are read, so files left by other
				// tests in the same folder are ignored.
				files.put(name, new String(Files.readAllBytes(new File(dir, name).toPath()), GBK));
			}
		}
		return files;
	}

	private static List<String> list(String dir) {
		String[] names = new File(dir).list();
		// A missing folder counts as empty, so a snapshot can be taken before the first export
		// creates it.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	@Test
	public void theCardsOfAGroupBecomeVcardFiles() throws Exception {
		device();
		Contact wang = card("王小明", "华信科技", "经理", "13800138000", "wang@example.com");
		Contact anna = card("Anna Berg", "Nordic AB", "CTO", "13912345678", null);
		card("Outside Group", null, null, "13700000000", null);
		// The nanoTime suffix keeps this group's name apart from any group created earlier.
		long group = DB.get().createGroup("vcf" + System.nanoTime());
		DB.get().addContactToGroup(wang.getId(), group);
		DB.get().addContactToGroup(anna.getId(), group);
		final ExportContactActivity a = open();

		// The group buttons are found by a tag equal to the group id, so the boxed long must match
		// the tag's value.
		a.findViewById(R.id.lnrLayout_export_group).findViewWithTag(group).performClick();
		idleUntil(() -> list(a).getAdapter().getCount() == 4); // two sections, two cards
		((RadioGroup) a.findViewById(R.id.radioGroup_export_select)).check(R.id.radioBtn_export_all);
		List<String> before = list(Constants.VCF_PATH_IN_SDCARD);
		shadowOf(a).clickMenuItem(R.id.export_as_vcard);
		idleUntil(ExportTest::finishDialogShown);

		Map<String, String> files = newFiles(new File(Constants.VCF_PATH_IN_SDCARD), before);
		// The message lists the new file names, so a wrong count shows which files appeared.
		assertEquals(files.keySet().toString(), 2, files.size());
		String wangFile = null, annaFile = null;
		for (String name : files.keySet()) {
			// Files are named after the card's name: the Chinese name appears as its romanised
			// spelling and the Latin one unchanged.
			if (name.startsWith("wangxiaoming")) wangFile = files.get(name);
			if (name.startsWith("Anna")) annaFile = files.get(name);
		}
		// The whole vCard 3.0 text is compared. Lines end in CRLF, N carries four empty
		// components, and one bare newline follows END:VCARD.
		assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:王小明;;;;\r\nFN:王小明\r\nORG:华信科技\r\nTITLE:经理\r\n"
				+ "TEL;TYPE=CELL:13800138000\r\nEMAIL;TYPE=INTERNET,WORK:wang@example.com\r\nEND:VCARD\r\n\n", wangFile);
		// Anna has no email, so only the run of lines from FN to TEL is checked.
		assertTrue(annaFile, annaFile.contains("\r\nFN:Anna Berg\r\nORG:Nordic AB\r\nTITLE:CTO\r\nTEL;TYPE=CELL:13912345678\r\n"));
	}

	@Test
	public void cardsTickedOneByOneBecomeOneCsvFile() throws Exception {
		device();
		// The company holds quotes to test CSV escaping. The third, unticked card must not appear,
		// which the count of three lines below checks.
		Contact li = card("李雷", "Acme \"Tools\"", "Sales", "13800138000", "li@example.com");
		Contact han = card("Han Mei", null, null, "13912345678", null);
		card("Not Ticked", null, null, null, null);
		ExportContactActivity a = open();
		tick(a, li, han);
		// the file is named by the second: an earlier test's file of the same second would be reused
		com.selnoren.scanner.util.FileHelper.deleteDir(new File(Constants.CSV_PATH_IN_SDCARD));
		List<String> before = list(Constants.CSV_PATH_IN_SDCARD);
		shadowOf(a).clickMenuItem(R.id.export_as_csv);
		idleUntil(ExportTest::finishDialogShown);

		Map<String, String> files = newFiles(new File(Constants.CSV_PATH_IN_SDCARD), before);
		assertEquals(1, files.size());
		// Splitting on an optional CR accepts either line ending. The three lines are the header
		// plus one row per ticked card.
		String[] lines = files.values().iterator().next().split("\r?\n");
		assertEquals(Arrays.toString(lines), 3, lines.length);
		String[] header = cells(lines[0]);
		assertEquals(App.get().getString(R.string.name), header[0]);
		assertEquals(App.get().getString(R.string.detail_indicator_note), header[header.length - 1]);
		// Row order is not fixed, so each row is picked by its content.
		String liRow = lines[1].contains("李雷") ? lines[1] : lines[2];
		String hanRow = lines[1].contains("李雷") ? lines[2] : lines[1];
		assertEquals(header.length, cells(liRow).length);
		assertEquals(header.length, cells(hanRow).length);
		List<String> li2 = Arrays.asList(cells(liRow));
		assertEquals("李雷", li2.get(0));
		assertEquals("Acme \"\"Tools\"\"", li2.get(1)); // company under the "Company" column, quotes doubled
		assertEquals("Sales", li2.get(Arrays.asList(header).indexOf(App.get().getString(R.string.position))));
		// With a stored province P, the expected cell is "13800138000( P )". With none it is the
		// bare number.
		String province = DB.get().getContact(li.getId()).getPhones().get(0).getProvince();
		String phone = "13800138000" + (province == null || province.isEmpty() ? "" : "( " + province + " )");
		// Columns other than name and company are located by header text, not by position.
		assertEquals(phone, li2.get(Arrays.asList(header).indexOf(label(R.array.type_phone, 1))));
		assertEquals("li@example.com", li2.get(Arrays.asList(header).indexOf(label(R.array.type_email, 1))));
		// A card with no company still opens with its name cell, wrapped as quote, tab, value.
		assertTrue(hanRow.startsWith("\"\tHan Mei\","));
	}

	/** The cells of one CSV row: each is '"' TAB value '",' with quotes doubled. */
	private static String[] cells(String row) {
		// A row must open with quote-TAB and close with quote-comma, or the split below would
		// misalign.
		assertTrue(row, row.startsWith("\"\t") && row.endsWith("\","));
		// Example: the row "\tA","\t", (in quotes) trims to A","\t and splits into ["A", ""]. The
		// limit of -1 keeps that trailing empty cell, so every row has as many cells as the
		// header.
		return row.substring(2, row.length() - 2).split("\",\"\t", -1);
	}

	@Test
	public void tickedCardsAreWrittenIntoTheSystemContacts() throws Exception {
		device();
		// Both cards carry an organisation; only this one also has a title, which the data4 check
		// below reads.
		Contact zhao = card("赵敏", "明教", "教主", "13800138000", "zhao@example.com");
		Contact bob = card("Bob Stone", "Stone Ltd", null, "13912345678", null);
		ExportContactActivity a = open();
		tick(a, zhao, bob);
		shadowOf(a).clickMenuItem(R.id.export_to_system);
		press(true); // the account picker, with the phone's own contacts checked
		// The export runs in the background, so the success toast is the signal that all inserts
		// are done.
		idleUntil(() -> App.get().getString(R.string.detail_msg_export_suc).equals(ShadowToast.getTextOfLatestToast()));

		Map<String, String> phoneByName = new HashMap<String, String>();
		// In StructuredName rows data1 holds the display name. For each one, the first Phone row
		// of the same raw contact gives the number.
		Cursor names = App.get().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { "raw_contact_id", "data1" }, "mimetype=?",
				new String[] { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		while (names.moveToNext()) {
			Cursor phones = App.get().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { "data1" }, "raw_contact_id=? AND mimetype=?",
					new String[] { names.getString(0), CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
			assertTrue(phones.moveToFirst());
			// The map is keyed by the trimmed name, so cards with the same name would collapse
			// into one entry.
			phoneByName.put(names.getString(1).trim(), phones.getString(0));
			phones.close();
		}
		names.close();
		assertEquals(2, phoneByName.size());
		assertEquals("13800138000", phoneByName.get("赵敏"));
		assertEquals("13912345678", phoneByName.get("Bob Stone"));
		// Sorting by company (data1) puts "Stone Ltd" before "明教", because Latin letters have
		// lower code points. data4 is the Organization title column.
		Cursor org = App.get().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { "data1", "data4" }, "mimetype=?",
				new String[] { CommonDataKinds.Organization.CONTENT_ITEM_TYPE }, "data1");
		assertTrue(org.moveToFirst());
		assertEquals("Stone Ltd", org.getString(0));
		assertTrue(org.moveToNext());
		assertEquals("明教", org.getString(0));
		assertEquals("教主", org.getString(1));
		org.close();
	}

	/** The address book, holding the export's first insert until the test lets it go on. */
	public static class HeldContactsProvider extends SystemContactsProvider {
		/**
		 * Static because Robolectric builds the provider itself. Both latches must be set before
		 * the provider is registered, or the first insert fails on null.
		 */
		static CountDownLatch reached;
		static CountDownLatch resume;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert counts down, but after the first one the latch stays at zero.
			reached.countDown();
			try {
				// The wait gives up after five seconds, and its result is ignored, so an
				// unreleased test cannot hang. The insert goes on either way.
				resume.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Cancel interrupts the task's thread; this insert still goes through.
			}
			return super.insert(uri, values);
		}
	}

	@Test
	public void cancelStopsTheExportAtTheNextCard() throws Exception {
		device();
		HeldContactsProvider.reached = new CountDownLatch(1);
		HeldContactsProvider.resume = new CountDownLatch(1);
		// This replaces the contacts authority's provider for this test only, so every insert by
		// the export passes through the hold.
		Robolectric.setupContentProvider(HeldContactsProvider.class, ContactsContract.AUTHORITY);
		Contact[] cards = { card("Stop One", null, null, "13800000001", null),
				card("Stop Two", null, null, "13800000002", null), card("Stop Three", null, null, "13800000003", null) };
		ExportContactActivity a = open();
		tick(a, cards);
		shadowOf(a).clickMenuItem(R.id.export_to_system);
		press(true);
		// Returns once the background task is blocked inside its first insert, so the cancel below
		// lands while that card is being written.
		assertTrue(HeldContactsProvider.reached.await(5, TimeUnit.SECONDS));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets the cancel click be handled before the held insert is
		// released.
		shadowOf(Looper.getMainLooper()).idle();
		HeldContactsProvider.resume.countDown();
		// Waits until no AsyncTask pool thread is active, so the count below is final.
		idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);

		Cursor raw = App.get().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		// Only the first card's raw contact exists: the task stopped before the second card.
		assertEquals(1, raw.getCount());
		raw.close();
	}

	@Test
	public void nothingIsExportedWithoutATickOrAnSdCard() throws Exception {
		device();
		card("Nobody Ticked", null, null, null, null);
		ExportContactActivity a = open();
		List<String> before = list(Constants.VCF_PATH_IN_SDCARD);
		shadowOf(a).clickMenuItem(R.id.export_as_vcard);
		// With no tick and the "all" button not yet chosen, the vCard export stops with this
		// toast.
		assertEquals(App.get().getString(R.string.no_contact_selected), ShadowToast.getTextOfLatestToast());
		((RadioGroup) a.findViewById(R.id.radioGroup_export_select)).check(R.id.radioBtn_export_all);
		// Removing storage makes the CSV export stop with its own toast, even with every card
		// selected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(a).clickMenuItem(R.id.export_as_csv);
		assertEquals(App.get().getString(R.string.sdcard_unavailable_in_export), ShadowToast.getTextOfLatestToast());
		// The vCard folder is unchanged, so the refused vCard attempt wrote nothing.
		assertEquals(before, list(Constants.VCF_PATH_IN_SDCARD));
	}

	@Test
	public void vcardTypesFollowTheLabelsAndANamelessCardIsNamedByDate() throws Exception {
		device();
		// Labels come from resources, so the test follows whatever strings the build defines.
		String[] phoneLabels = App.get().getResources().getStringArray(R.array.type_phone);
		String[] emailLabels = App.get().getResources().getStringArray(R.array.type_email);
		String[] addressLabels = App.get().getResources().getStringArray(R.array.type_address);
		Contact c = new Contact();
		// Phone labels 1 to 4 map to CELL, HOME, WORK and VOICE, and the fax label maps to
		// WORK,FAX, as the assertion below spells out.
		c.addPhone(new ContactsContractEntities.Phone("1", phoneLabels[1]));
		c.addPhone(new ContactsContractEntities.Phone("2", phoneLabels[2]));
		c.addPhone(new ContactsContractEntities.Phone("3", phoneLabels[3]));
		c.addPhone(new ContactsContractEntities.Phone("4", phoneLabels[4]));
		c.addPhone(new ContactsContractEntities.Phone("5", App.get().getString(R.string.audit_fax)));
		c.addEmail(new ContactsContractEntities.Email("h@example.com", emailLabels[2]));
		// An email label outside the resource array gets the bare INTERNET type.
		c.addEmail(new ContactsContractEntities.Email("o@example.com", "Private"));
		// The comma in the street is written escaped as "\,", and the semicolon in the note below
		// as "\;".
		c.addStructuredPostal(new ContactsContractEntities.StructuredPostal("1 Main St, Springfield", null, null,
				null, null, 0, addressLabels[2]));
		c.addNote(new ContactsContractEntities.Note("met at the fair; twice"));
		// The card has no name, so the file is named by date and FN is left empty.
		String path = VCFHelper.exportAsVcard(c);

		assertNotNull(path);
		// Only digits and date and time separators may precede .vcf.
		assertTrue(path, new File(path).getName().matches("[0-9][0-9_ :.-]*\\.vcf"));
		String text = new String(Files.readAllBytes(new File(path).toPath()), GBK);
		assertTrue(text, text.contains("\r\nFN:\r\n"));
		assertTrue(text, text.contains("\r\nTEL;TYPE=CELL:1\r\nTEL;TYPE=HOME:2\r\nTEL;TYPE=WORK:3\r\nTEL;TYPE=VOICE:4\r\nTEL;TYPE=WORK,FAX:5\r\n"));
		assertTrue(text, text.contains("\r\nEMAIL;TYPE=INTERNET,HOME:h@example.com\r\nEMAIL;TYPE=INTERNET:o@example.com\r\n"));
		assertTrue(text, text.contains("\r\nADR;TYPE=WORK:;;1 Main St\\, Springfield;;;;\r\n"));
		assertTrue(text, text.contains("\r\nNOTE:met at the fair\\; twice\r\n"));
	}

	@Test
	public void csvPutsLabelsInTheirColumnsAndMakesItsFolder() throws Exception {
		device();
		// Deleting the folder checks that exportAsCSV creates it.
		com.selnoren.scanner.util.FileHelper.deleteDir(new File(Constants.CSV_PATH_IN_SDCARD));
		String[] phoneLabels = App.get().getResources().getStringArray(R.array.type_phone);
		Contact c = new Contact();
		// Two phones with the same label share one cell joined by ";\n". A label outside the array
		// goes to the column of the array's last label.
		c.addPhone(new ContactsContractEntities.Phone("1", phoneLabels[3]));
		c.addPhone(new ContactsContractEntities.Phone("2", phoneLabels[3]));
		c.addPhone(new ContactsContractEntities.Phone("3", "Pager"));
		CSVHelper csv = new CSVHelper();
		csv.exportAsCSV(c);

		assertNotNull(csv.getPath());
		// Splitting only where a newline is followed by a quote keeps the "1;\n2" cell intact.
		// trim() drops the file's final newline.
		String[] rows = new String(Files.readAllBytes(new File(csv.getPath()).toPath()), GBK).trim().split("\n(?=\")");
		List<String> header = Arrays.asList(cells(rows[0]));
		List<String> row = Arrays.asList(cells(rows[1]));
		assertEquals(header.size(), row.size());
		// A nameless card gets the no_name string in its name cell.
		assertEquals(App.get().getString(R.string.no_name), row.get(0));
		assertEquals("1;\n2", row.get(header.indexOf(phoneLabels[3])));
		assertEquals("3", row.get(header.indexOf(phoneLabels[phoneLabels.length - 1])));
	}
}
