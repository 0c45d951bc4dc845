/*
 * Drives the treasure-box screen of PanelActivity under Robolectric to back up and restore the
 * card database and its pictures, reading the outcomes from the toasts it shows. The helpers open
 * the screen's grid, tap icons by their drawable id and wait for a toast text, so each test
 * follows the user's taps in order: back up, then open the restore list and confirm. Tests also
 * block the backup folder or the temporary folder with a file or folder in the way, delete a copy
 * by long press, and check BackupSingleton's listing rule directly.
 */
package com.selnoren.scanner.db.backup;

import static com.selnoren.scanner.CardsFixture.card;
import static com.selnoren.scanner.CardsFixture.clickItemWithId;
import static com.selnoren.scanner.CardsFixture.device;
import static com.selnoren.scanner.CardsFixture.idleUntil;
import static com.selnoren.scanner.CardsFixture.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.fragment.Nav;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Backup and restore from the treasure box: an encrypted copy of the cards and their pictures. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * Set by openTreasureBox; tap needs that call first.
	 */
	private GridView box;

	private void openTreasureBox() {
		PanelActivity panel = Nav.panel().get();
		// The grid is looked up after Nav.open, so the taps reach the screen now shown.
		box = (GridView) Nav.open(panel, R.drawable.nav_treasure_box_selector).getView()
				.findViewById(R.id.treasure_box_gridview);
	}

	private void tap(int icon) {
		clickItemWithId(box, icon);
	}

	private static void waitForToast(final int text) throws Exception {
		// Pumps through idleUntil until the latest toast's text equals the resource string.
		idleUntil(() -> App.get().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps restore, agrees to the hint and returns the list of copies. */
	private AlertDialog restoreList() {
		tap(R.drawable.tb_restore);
		// press(true) accepts the hint dialog; the list of copies is the alert shown after it.
		press(true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Contact cardWithPicture(String name, byte[] picture) throws Exception {
		Contact c = new Contact();
		c.setName(new ContactsContractEntities.StructuredName(name));
		// The picture path is taken and the file is written before addContact, so the stored name
		// card points at real bytes.
		File front = new File(c.getDefaultFrontPicPath());
		front.getParentFile().mkdirs();
		Files.write(front.toPath(), picture);
		c.addNameCard(new ContactsContractEntities.NameCard("", front.getPath(), ""));
		return DB.get().addContact(c, false);
	}

	@Test
	public void backupThenRestoreBringsBackADeletedCard() throws Exception {
		device();
		byte[] picture = "front side of the card".getBytes("UTF-8");
		Contact kept = cardWithPicture("Backed Up", picture);
		openTreasureBox();
		tap(R.drawable.tb_backup);
		waitForToast(R.string.card_setting_backup_success);

		// Index 0 is the newest copy, which is the one just made.
		String copy = BackupSingleton.get().listBackFolderNames()[0];
		File cipher = new File(new File(IAssets.BACKUP_DIR, copy), "backup_cipher");
		File db = new File(ContactDbHelper.get(App.get()).getReadableDatabase().getPath());
		// The cipher file has the database's length but different bytes, so the copy is encrypted
		// without a change in size.
		assertEquals(db.length(), cipher.length());
		assertFalse(Arrays.equals(Files.readAllBytes(db.toPath()), Files.readAllBytes(cipher.toPath())));
		DB.get().delContact(kept.getId());
		// The picture file is deleted too, so after the restore its bytes can only come from the
		// copy.
		new File(kept.getDefaultFrontPicPath()).delete();
		assertNull(DB.get().getContact(kept.getSyncId()));

		AlertDialog copies = restoreList();
		// The restore list shows copies by folder name.
		assertEquals(copy, copies.getListView().getAdapter().getItem(0));
		copies.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.card_setting_restore_success);

		Contact back = DB.get().getContact(kept.getSyncId());
		assertNotNull(back);
		assertEquals("Backed Up", back.getName().getDisplayName());
		// The restored card is found by its sync id, and its front picture holds the original
		// bytes.
		assertArrayEquals(picture, Files.readAllBytes(new File(back.getFirstCardFrontPicture()).toPath()));
	}

	@Test
	public void aCopyThatCannotBeWrittenIsReportedAndTheCardsStay() throws Exception {
		device();
		Contact kept = card("Kept", null, null, "13800138000", null);
		// The picture folder is created and the backup folder removed, so the plain file made next
		// is what blocks the backup.
		new File(Constants.PIC_PATH_IN_SDCARD).mkdirs();
		FileHelper.deleteDir(IAssets.BACKUP_DIR);
		// a file where the backup folder goes
		IAssets.BACKUP_DIR.createNewFile();
		openTreasureBox();
		tap(R.drawable.tb_backup);
		waitForToast(R.string.card_setting_backup_failed);
		// Once the file is gone, the same tap succeeds and leaves a copy to restore.
		IAssets.BACKUP_DIR.delete();

		tap(R.drawable.tb_backup);
		waitForToast(R.string.card_setting_backup_success);
		// a folder where the restore writes the plain copy
		new File(IAssets.TEMP_UNENCRYPTED_SOURCE, "in the way").mkdirs();
		restoreList().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.card_setting_restore_failed);
		FileHelper.deleteDir(IAssets.TEMP_UNENCRYPTED_SOURCE);
		// The failed restore leaves the existing card in place.
		assertNotNull(DB.get().getContact(kept.getSyncId()));
	}

	@Test
	public void aLongPressDeletesACopy() throws Exception {
		device();
		card("Copy Me", null, null, "13800138000", null);
		openTreasureBox();
		tap(R.drawable.tb_backup);
		waitForToast(R.string.card_setting_backup_success);
		AlertDialog copies = restoreList();
		String newest = (String) copies.getListView().getAdapter().getItem(0);

		ListView list = copies.getListView();
		// The list's long-click listener is called directly for row 0; the positive button of the
		// confirm dialog it opens then deletes the copy.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(IAssets.BACKUP_DIR, newest).exists());
		String[] left = BackupSingleton.get().listBackFolderNames();
		// listBackFolderNames may return null once no copy is left, hence the null check.
		assertFalse(left != null && Arrays.asList(left).contains(newest));
	}

	@Test
	public void nothingToBackUpNoCopyToRestoreAndNoSdCard() throws Exception {
		device();
		// With an empty store and no backup folder, backup reports that there is nobody to back
		// up, and restore asks for a backup first.
		DB.get().deleteAllData();
		FileHelper.deleteDir(IAssets.BACKUP_DIR);
		openTreasureBox();
		tap(R.drawable.tb_backup);
		waitForToast(R.string.card_setting_backup_with_nobody);
		tap(R.drawable.tb_restore);
		press(true);
		assertEquals(App.get().getString(R.string.card_setting_restore_pls_backup_first), ShadowToast.getTextOfLatestToast());

		// With external storage reported as removed, both icons answer at once with their
		// check-sdcard toasts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(R.drawable.tb_backup);
		assertEquals(App.get().getString(R.string.card_setting_backup_pls_check_sdcard), ShadowToast.getTextOfLatestToast());
		tap(R.drawable.tb_restore);
		assertEquals(App.get().getString(R.string.card_setting_restore_pls_check_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyFoldersWithBothFilesAreListedNewestFirst() throws Exception {
		FileHelper.deleteDir(IAssets.BACKUP_DIR);
		File old = new File(IAssets.BACKUP_DIR, "2020-1-1-0-0-0");
		File recent = new File(IAssets.BACKUP_DIR, "2021-1-1-0-0-0");
		File half = new File(IAssets.BACKUP_DIR, "2022-1-1-0-0-0");
		// All three folders get backup_cipher and only two get the .zip, so the one named last is
		// incomplete and must not be listed.
		for (File f : new File[] { old, recent, half }) {
			f.mkdirs();
			new File(f, "backup_cipher").createNewFile();
		}
		new File(old, "backup_cipher.zip").createNewFile();
		new File(recent, "backup_cipher.zip").createNewFile();
		// The modification times make the second folder newer than the first, so it is listed
		// first.
		old.setLastModified(1000000000000L);
		recent.setLastModified(1100000000000L);

		assertEquals(Arrays.asList(recent.getName(), old.getName()),
				Arrays.asList(BackupSingleton.get().listBackFolderNames()));
		// the copies sit in the program's own folder, spelled as the pictures' (case-sensitive storage)
		assertEquals(new File(Constants.SELNOREN_ROOT_DIR).getName(), IAssets.BACKUP_DIR.getParentFile().getName());
	}
}
