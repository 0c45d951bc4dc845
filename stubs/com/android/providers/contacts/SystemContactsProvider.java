// Stand-in for the device's contacts provider (android.provider.ContactsContract, authority
// "com.android.contacts"): the phone's own address book, which the program reads and writes but does
// not ship. Robolectric has none, so a test registers this one, e.g.
//   Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY);
// It keeps raw contacts, their data rows (raw_contact_id, mimetype, data1..data15) and groups in an
// in-memory SQLite database; a raw contact is its own aggregate (contact_id = _id).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class SystemContactsProvider extends ContentProvider {
	/** The last one made: one device, one address book; a new provider closes the one before. */
	private static SQLiteDatabase sLast;
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		if (sLast != null) {
			sLast.close();
		}
		mDb = sLast = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
				+ " is_super_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i);
		}
		mDb.execSQL(data.append(")").toString());
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
				+ " account_type TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
		return true;
	}

	/** raw_contacts, data or groups, from the first path segment. */
	private static String table(Uri uri) {
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (first.equals("raw_contacts") || first.equals("data") || first.equals("groups")) {
			return first;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** Adds "_id = <id>" for a uri ending in a row id. */
	private static String where(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2 || !TextUtils.isDigitsOnly(segments.get(1))) {
			return selection;
		}
		String byId = "_id = " + Long.parseLong(segments.get(1));
		return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (table.equals("data")) {
			v.put("contact_id", v.getAsLong("raw_contact_id"));
		}
		long id = mDb.insert(table, "_id", v);
		if (id < 0) {
			return null;
		}
		if (table.equals("raw_contacts")) {
			ContentValues self = new ContentValues();
			self.put("contact_id", id);
			mDb.update(table, self, "_id = " + id, null);
		}
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
