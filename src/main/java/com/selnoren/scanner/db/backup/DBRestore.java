/*
 * Replaces the app's contact database file with the plain, decrypted backup copy. restore() takes
 * the live database path, closes the provider and the helper, deletes the old file and copies the
 * temporary file in its place. It then deletes the temporary file and posts a message to the
 * handler. A deprecated path instead opens the temporary copy as SQLite and inserts its rows
 * through the content provider, table by table, sending handler messages between tables.
 */
package com.selnoren.scanner.db.backup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.ContactDataUris;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.ContactProvider;
import com.selnoren.scanner.db.ContactUris;
import com.selnoren.scanner.db.GroupUris;
import com.selnoren.scanner.db.RelationshipUris;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.L;

import java.io.File;
import java.util.ArrayList;

public class DBRestore {
	private final String tag = "DBRestore";
	private ContentResolver mResolver;
	private SQLiteDatabase mDb;
	private Handler mHandler;

	public DBRestore(Handler handler) {
		this.mHandler = handler;
		mResolver = App.get().getContentResolver();
	}

	public void restore() {
		// The path is read through the helper before it is closed; getReadableDatabase opens the
		// database if needed, so this is the path of the live file.
		File desFile = new File(ContactDbHelper.get(App.get()).getReadableDatabase().getPath());
		// The provider and the helper are closed before the delete so that no open connection
		// keeps using the file being replaced.
		ContactProvider.close();
		ContactDbHelper.get(App.get()).close();
		if (desFile.exists()) {
			desFile.delete();
		}
		// Creating the parent directory lets the copy succeed when the database directory does not
		// exist yet.
		if (!desFile.getParentFile().exists()) {
			desFile.getParentFile().mkdirs();
		}
		FileHelper.copy(IAssets.TEMP_UNENCRYPTED_SOURCE, desFile);

		// The plain temporary copy is removed once it has been copied, so it does not stay in the
		// backup directory.
		IAssets.TEMP_UNENCRYPTED_SOURCE.delete();

		// The handler gets message 50 after the file has been swapped.
		mHandler.sendEmptyMessage(50);
	}

	@Deprecated
	private void db() {
		long start = System.currentTimeMillis();
		// Opens the temporary copy directly, then copies the tables in the order contacts, groups,
		// relationship, contacts_data, sending messages 22, 30, 45 and 50 between steps.
		mDb = SQLiteDatabase.openOrCreateDatabase(
				IAssets.TEMP_UNENCRYPTED_SOURCE, null);
		contacts();

		mHandler.sendEmptyMessage(22);

		groups();

		mHandler.sendEmptyMessage(30);

		relationship();

		mHandler.sendEmptyMessage(45);

		contacts_data();

		mHandler.sendEmptyMessage(50);

		mDb.close();

		IAssets.TEMP_UNENCRYPTED_SOURCE.delete();

		L.d(tag, "restore tables time consume:",
				System.currentTimeMillis() - start);
	}

	/**
	 * Despite its name, this inserts data: every row is read as strings and becomes an insert on
	 * the table's provider URI, and all of them are applied in one batch. The returned cursor is
	 * already past its last row and is only there to be closed. Unknown table names throw before
	 * any query runs.
	 */
	private Cursor getTableCursor(String table) {
		Uri uri = getTableUri(table);
		if (uri == null) {
			throw new IllegalArgumentException("the arg table is illegal");
		}
		Cursor c = mDb.rawQuery("select * from " + table, null);
		String[] cols = c.getColumnNames();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// One ContentValues is reused for every row; each row overwrites every column, because all
		// rows share the same column set.
		ContentValues cv = new ContentValues();
		while (c.moveToNext()) {
			for (String col : cols) {
				cv.put(col, c.getString(c.getColumnIndex(col)));
			}
			ops.add(ContentProviderOperation.newInsert(uri).withValues(cv)
					.build());
			L.d(tag, cv);
		}

		// Batch failures are only printed, so the caller gets the cursor back even when no rows
		// were inserted.
		try {
			ContentProviderResult[] results = mResolver.applyBatch(
					ContactProvider.AUTHORITY, ops);
			for (ContentProviderResult result : results) {
				L.d(tag, "dsafi.uri==>", result.uri, "dsafi.count==>",
						result.count);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * Maps the four known table names to their provider URIs; any other name gives null.
	 */
	private Uri getTableUri(String table) {
		return table.equals("contacts") ? ContactUris.CONTACTS : table
				.equals("groups") ? GroupUris.GROUPS : table
				.equals("relationship") ? RelationshipUris.RELATIONSHIP : table
				.equals("contacts_data") ? ContactDataUris.CONTACT_DATA : null;
	}

	private void contacts() {
		Cursor c = getTableCursor("contacts");
		c.close();
	}

	private void groups() {
		Cursor c = getTableCursor("groups");
		c.close();
	}

	private void relationship() {
		Cursor c = getTableCursor("relationship");
		c.close();
	}

	private void contacts_data() {
		Cursor c = getTableCursor("contacts_data");
		c.close();
	}

}
