/*
 * Declares backup file locations under external storage and the three steps, images, database and
 * shared preferences, that an implementation carries out.
 */
package com.selnoren.scanner.db.backup;

import android.os.Environment;

import java.io.File;

public interface IAssets {
	public static final String BCR_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/bcr/";
	public static final String RYSCanner_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/RYScanner/";
	public static final File BACKUP_DIR = new File(RYSCanner_PATH,
			"databases_backup");
	/**
	 * Plain decrypted database that a decipher step writes and DBRestore copies and then deletes.
	 */
	public static final File TEMP_UNENCRYPTED_SOURCE = new File(BACKUP_DIR,
			"temp_card_xxxx99876798.db");
	public static final File TEMP_ENCRYPTED_DB_FILE = new File(BACKUP_DIR,
			"%s/backup_cipher");

	public void images(File src, File dist);

	public void db(File src, File dist);

	public void sharePreference(File file);

}
