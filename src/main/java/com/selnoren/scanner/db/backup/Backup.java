/*
 * Writes one backup copy in three calls that must run in order: db encrypts the contact database,
 * images zips the image files referenced by contact rows, and sharePreference reports the outcome.
 * Progress goes to the handler as 20 and then 50, and finally as 100, or as -100 if either earlier
 * step failed, since mFailed carries across the calls.
 */
package com.selnoren.scanner.db.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.ContactDataUris;
import com.selnoren.scanner.db.backup.zip.Zip;

import java.io.File;
import java.util.ArrayList;

public class Backup implements IAssets {
	private Handler mHandler;
	// A copy that could not be written whole is removed, so it is never offered for restore.
	private boolean mFailed;

	public Backup(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public void db(File src, File dist) {
		if (!DBCipher.cipher(src, dist)) {
			mFailed = true;
			dist.delete();
		}
		mHandler.sendEmptyMessage(20);
	}

	@Override
	public void images(File src, File dist) {
		// With no image folder, nothing is zipped and 50 is never sent.
		if (src.exists()) {
			ArrayList<File> fileList = new ArrayList<File>();
			ContentResolver mResolver = App.get().getContentResolver();
			Cursor c = null;
			try {
				c = mResolver.query(ContactDataUris.CONTACT_DATA, new String[] {
						"data3", "data2", "data1" }, "mimetype_id = 50", null,
						null);
				if (c != null) {
					while (c.moveToNext()) {
						String frontPic = c.getString(0);
						String backPicString = c.getString(1);
						String thumbnail = c.getString(2);
						if (!TextUtils.isEmpty(frontPic)) {
							fileList.add(new File(frontPic));
						}
						// The front, back and thumbnail paths are each added once per row when
						// they differ; repeats across rows stay in the list.
						if (!TextUtils.isEmpty(backPicString)
								&& !backPicString.equals(frontPic)) {
							fileList.add(new File(backPicString));
						}
						if (!TextUtils.isEmpty(thumbnail)
								&& !thumbnail.equals(frontPic)
								&& !thumbnail.equals(backPicString)) {
							fileList.add(new File(thumbnail));
						}

					}
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
			File[] files = fileList.toArray(new File[fileList.size()]);
			if (!Zip.zip(files, dist)) {
				mFailed = true;
				dist.delete();
			}
			mHandler.sendEmptyMessage(50);
		}
	}

	@Override
	public void sharePreference(File file) {
		mHandler.sendEmptyMessage(mFailed ? -100 : 100);
	}

}
