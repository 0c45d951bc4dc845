/*
 * Carries out the restore steps. db deciphers the backup into a plain file and swaps it in through
 * DBRestore; images unzips the image archive. Failures in either step set mFailed, which
 * sharePreference reads when it reports the outcome, so sharePreference has to run last. reindex
 * rebuilds the search index of every contact found in the provider.
 */
package com.selnoren.scanner.db.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.ContactUris;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.db.backup.zip.Zip;
import com.selnoren.scanner.model.Contact;

import java.io.File;

public class Restore implements IAssets {
	private ContentResolver mResolver;

	private Handler mHandler;
	/**
	 * Set on failure and never cleared, so an instance reports correctly for a single run only.
	 */
	private boolean mFailed;

	public Restore(Handler handler) {
		this.mHandler = handler;
		this.mResolver = App.get().getContentResolver();
	}

	@Override
	public void db(File dcrypt_src, File dist) {
		// The cards are replaced only by a whole plain copy.
		if (DBCipher.decipher(dcrypt_src,dist)) {
			new DBRestore(mHandler).restore();
		} else {
			mFailed = true;
			dist.delete();
		}
	}

	@Override
	public void sharePreference(File file) {
		// shared preferences are not restored; only the outcome is reported
		mHandler.sendEmptyMessage(mFailed ? -200 : 200);
	}
	
	@Override
	public void images(File src, File dist) {
		// Messages 160 and 190 bracket the unzip; 190 is sent even when the unzip fails.
		mHandler.sendEmptyMessage(160);
		if (!Zip.unzip(src, dist)) {
			mFailed = true;
		}
		mHandler.sendEmptyMessage(190);
	}
	
	// rebuild the search index of every contact
	public void reindex() {
		Cursor c = null;
		try {
			c = mResolver.query(ContactUris.CONTACTS, new String[] { "_id" },
					null, null, null);
			if (c == null) {
				return;
			}
			while (c.moveToNext()) {
				Contact contact = DB.get().getContact(c.getLong(0));
				DB.get().index(contact);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
