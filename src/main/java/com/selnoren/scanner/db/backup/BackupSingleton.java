/*
 * Runs backup and restore on background threads and lists the backup folders that can be restored.
 * backup writes an encrypted database copy plus an image archive named after it. restore reads
 * backup_cipher and backup_cipher.zip from a chosen folder. Each reports progress through the
 * Handler it is given, which is required.
 */
package com.selnoren.scanner.db.backup;

import android.os.Handler;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.accessor.AccountAccessor;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.L;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class BackupSingleton {

	private static BackupSingleton instance = null;

	private BackupSingleton() {
	}

	public static synchronized BackupSingleton get() {
		if (instance == null) {
			instance = new BackupSingleton();
		}
		return instance;
	}

	public String[] listBackFolderNames() {
		// Keep only folders that hold both backup files, then sort them newest first.
		File[] files = null;
		try {
			files = IAssets.BACKUP_DIR.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						String[] list = pathname.list();
						if (list == null || list.length < 2)
							return false;
						else {
							int count = 0;
							for (String path : list) {
								if (path.equalsIgnoreCase("backup_cipher")) {
									count++;
								}
								if (path.equalsIgnoreCase("backup_cipher.zip")) {
									count++;
								}
							}
							return count >= 2;
						}
					} else {
						return false;
					}
				}
			});
		} catch (Exception e) {
		}
		// A null result means the backup directory could not be listed, including when listing
		// threw.
		if (files == null) {
			return null;
		} else {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Negating the comparison sorts by lastModified descending, so index 0 is the
					// newest copy.
					return -new Long(lhs.lastModified()).compareTo(rhs
							.lastModified());
				}
			});
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				names[i] = files[i].getName();
			}
			return names;
		}
	}

	private String getAccountPathSegment(String account) {
		StringBuilder sb = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		// Fields are not zero padded, so a time of 9:05:07 ends the segment in 9-5-7; the account
		// text is appended directly after it.
		sb.append(calendar.get(Calendar.YEAR)).append("-")
				.append((calendar.get(Calendar.MONTH) + 1)).append("-")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("-")
				.append(calendar.get(Calendar.HOUR_OF_DAY)).append("-")
				.append(calendar.get(Calendar.MINUTE)).append("-")
				.append(calendar.get(Calendar.SECOND));
		sb.append(account);
		return sb.toString();
	}

	public void backup(final Handler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("you'd better give a handler to reflect the progress to user");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String dbPath = ContactDbHelper.get(App.get()).getReadableDatabase().getPath();
				File unencryptedSource = new File(dbPath);
				// -1 tells the caller there was nothing to back up: either no database file or no
				// contacts.
				if (!unencryptedSource.exists()
						|| DB.get().getContactCount() == 0) {
					handler.sendEmptyMessage(-1);
					return;
				}
				
				File saveFile = IAssets.TEMP_ENCRYPTED_DB_FILE;
				// The template path is used as a String.format pattern that receives the timestamp
				// segment; the image archive then takes the same path plus .zip.
				File encryptedDist = new File(String.format(
						saveFile.getAbsolutePath(), 
						getAccountPathSegment("")
			    	));
				// One Backup instance serves all three calls because its failure flag spans them.
				Backup backup = new Backup(handler);
				backup.db(unencryptedSource, encryptedDist);
				backup.images(new File(Constants.PIC_PATH_IN_SDCARD), new File(encryptedDist.getAbsoluteFile() + ".zip"));
				backup.sharePreference(null);
			}
		}).start();
	}

	public void restore(final File file, final Handler handler) {
		L.editIBooleanPreference("bNeedCompile", true);

		if (handler == null) {
			throw new IllegalArgumentException("you'd better give a handler to reflect the progress to user");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These file names must match the ones listBackFolderNames requires.
				File dbFile = new File(file, "backup_cipher");
				Restore restore = new Restore(handler);
				
				L.d("BackupSingleleton", "restore.db START");
				// Steps run in sequence on this thread: the database first, then the images,
				// extracted with the filesystem root as target, then the preferences.
				restore.db(dbFile, IAssets.TEMP_UNENCRYPTED_SOURCE);
				L.d("BackupSingleleton", "restore.db END");
				
				File restoreSrc = new File(file, "backup_cipher.zip");
				restore.images(restoreSrc, new File("/"));
				L.d("BackupSingleleton", "restore.images END");
				restore.sharePreference(null);
				L.d("BackupSingleleton", "restore.sharePreference END");
				
				// After a restore, drop the stored accounts and log the current user in again.
				if(App.get().isLogin()){
					DB.get().delAccounts();
					AccountAccessor.get().login();
				}
			}
		}).start();

	}

	public void removeBackupCopy(File file) {
		FileHelper.deleteDir(file);
	}

}
