/*
 * Serves contacts ("cards"), groups, contact data, group membership ("relationship") and accounts
 * from the SQLite database behind the static helper that onCreate sets, so onCreate must run
 * first. query, update and delete send the matched URI code through route, which picks a table or
 * join subquery, limits most contact and group lists to the stored account id and to sync_state
 * other than 2, and ANDs in the caller's where. insert switches on the code itself and fills
 * missing timestamps, UUID sync ids and the account id. Writes notify the touched URI, and contact
 * changes also notify the contacts and search URIs.
 */
package com.selnoren.scanner.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;
import java.util.UUID;

public class ContactProvider extends ContentProvider {

	private static final String TAG = "ContactProvider";
	/**
	 * Every URI constant in this package and each matcher pattern below is built from this
	 * authority.
	 */
	public static String AUTHORITY = "com.selnoren.scanner.contactprovider";
	/**
	 * Shared by all provider instances; set by onCreate and closed by close().
	 */
	private static ContactDbHelper mDb;
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// route, insert, update, getType and query switch on these integer codes, so renumbering
		// one means editing each switch.
		URI_MATCHER.addURI(AUTHORITY, "cards", 1);
		URI_MATCHER.addURI(AUTHORITY, "cards/#", 2);
		URI_MATCHER.addURI(AUTHORITY, "cards/sync", 17);
		URI_MATCHER.addURI(AUTHORITY, "cards/group/#", 31);
		URI_MATCHER.addURI(AUTHORITY, "cards/not_in_group", 32);
		URI_MATCHER.addURI(AUTHORITY, "cards/outside_group/#", 36);

		URI_MATCHER.addURI(AUTHORITY, "groups", 3);
		URI_MATCHER.addURI(AUTHORITY, "groups/#", 4);
		URI_MATCHER.addURI(AUTHORITY, "groups/sync", 18);
		URI_MATCHER.addURI(AUTHORITY, "groups_count", 19);

		URI_MATCHER.addURI(AUTHORITY, "contacts_data", 7);
		URI_MATCHER.addURI(AUTHORITY, "contacts_data/#", 8);
		URI_MATCHER.addURI(AUTHORITY, "contacts_data/person/#", 11);

		URI_MATCHER.addURI(AUTHORITY, "card_search", 33);
		URI_MATCHER.addURI(AUTHORITY, "card_search_group/#", 34);
		URI_MATCHER.addURI(AUTHORITY, "card_search_no_group", 35);
		
		URI_MATCHER.addURI(AUTHORITY, "relationship", 5);
		URI_MATCHER.addURI(AUTHORITY, "relationship/#", 6);
		
		URI_MATCHER.addURI(AUTHORITY, "accounts", 9);
		URI_MATCHER.addURI(AUTHORITY, "accounts/#", 10);
		
		URI_MATCHER.addURI(AUTHORITY, "card_search", 33);
		URI_MATCHER.addURI(AUTHORITY, "card_search_group/#", 34);
		URI_MATCHER.addURI(AUTHORITY, "card_search_no_group", 35);
		URI_MATCHER.addURI(AUTHORITY, "card_search_outside_group/#", 37);
		
		// These patterns match the literal segment -2, not any id; route sets no table for codes
		// 20 and 21.
		URI_MATCHER.addURI(AUTHORITY, "person/group/-2", 20);
		URI_MATCHER.addURI(AUTHORITY, "query_card/-2", 21);
		URI_MATCHER.addURI(AUTHORITY,"def_account_data", 24);
	}

	/**
	 * Closes the shared helper if onCreate has set it.
	 */
	public static void close() {
		if (mDb != null) {
			mDb.close();
		}
	}

	/**
	 * Fills info with the table and final where for query, update and delete; the caller's where
	 * is kept as given, except that the card_search codes move it into the table subquery and
	 * clear it.
	 */
	private void route(Uri uri, int match, String where, QueryInfo info) {
		String mWhere = null;
		// With no stored id this defaults to -1, so the filters then match sync_account_id=-1;
		// insert takes its default account from App.getAccountId() instead.
		long accountId = App.get().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE).getLong("Account_ID", -1);
		switch (match) {
		// ContactUris
		case 1:
			// If the caller's where already names sync_account_id, both default filters are
			// dropped and the caller's condition alone applies; e.g. where "sync_account_id=5"
			// gives info.where "sync_account_id=5" with no sync_state check.
			if (where == null || !where.contains("sync_account_id")){
				mWhere = "sync_state !=2"
						+ " AND sync_account_id=" + accountId;
			}
			info.table = "contacts";
			break;
		case 2:
			mWhere = "_id=" + uri.getLastPathSegment();
			info.table = "contacts";
			break;
		// GroupUris.GROUPS
		case 3:
			if (where == null || !where.contains("sync_account_id")){
				mWhere = "sync_state != 2"
						+ " AND sync_account_id= " + accountId;
			}
			info.table = "groups";
			break;
		case 4:
			mWhere = "_id=" + uri.getLastPathSegment();
			info.table = "groups";
			break;

		// ContactDataUris.CONTACT_DATA
		case 7:
			info.table = "contacts_data";
			break;
		case 8:
			info.table = "contacts_data";
			mWhere = "_id=" + uri.getLastPathSegment();
			break;
		case 11:
			info.table = "contacts_data";
			mWhere = "contact_id" + "="
					+ uri.getLastPathSegment();
			break;
		// Joins the account's contacts whose sync_state is not 2 to their data rows, with the
		// caller's where filtering the data subquery; whereArgs still bind to its ? placeholders
		// because they apply to the whole statement, and clearing where afterwards keeps the
		// condition from being applied again outside.
		case 33:
			info.table = "(SELECT *  "
					+ " FROM contacts WHERE sync_state!=2 AND sync_account_id="
					+ accountId + ")  JOIN "
					+ "(SELECT  data1, data4, data5,data6,data8,mimetype_id,data2,contact_id"
					+ "   from contacts_data WHERE "
					+ where + " ORDER BY is_primary DESC)ON contact_id = _id";
			where = null;
			break;
		// Same join, with contacts limited to members of the group whose id is the last segment.
		case 34:
			info.table = "(SELECT * FROM contacts WHERE sync_state!=2 AND sync_account_id="
					+ accountId
					+ " AND _id IN( SELECT contact_id FROM relationship WHERE group_id="
					+ uri.getLastPathSegment()
					+ "))  JOIN "
					+ "(SELECT  data1, data4, data5,data6,data8,mimetype_id,data2,contact_id"
					+ "  from contacts_data WHERE "
					+ where
					+ " ORDER BY is_primary DESC)ON contact_id = _id";
			where = null;
			break;
		case 35:
			info.table = "(SELECT *  "
					+ " FROM contacts WHERE sync_state!=2 AND sync_account_id="
					+ accountId
					+ " AND _id NOT IN("
					+ " SELECT contact_id FROM relationship GROUP BY contact_id))"
					+ "  JOIN "
					+ "(SELECT data1, data4, data5,data6,data8,mimetype_id,data2,contact_id "
					+ " from contacts_data WHERE " 
					+ where
					+" ORDER BY is_primary DESC)ON contact_id = _id";
			where = null;
			break;
		// Account contacts not in the given group; sync_state!=2 is added only when the caller's
		// where does not name sync_account_id.
		case 36:
			info.table = "contacts";
			mWhere = "sync_account_id="+accountId+
         " AND _id NOT IN( SELECT contact_id FROM relationship WHERE group_id=" + uri.getLastPathSegment() + ")";
			if (where == null || !where.contains("sync_account_id")) {
				mWhere += " AND sync_state!=2 AND sync_account_id=" + accountId;
			}
			break;
		case 37:
			info.table = "(SELECT * FROM contacts WHERE sync_state!=2 AND sync_account_id="
					+ accountId
					+ " AND _id NOT IN( SELECT contact_id FROM relationship WHERE group_id="
					+ uri.getLastPathSegment()
					+ "))  JOIN "
					+ "(SELECT  data1, data4, data5,data6,data8,mimetype_id,data2,contact_id"
					+ "  from contacts_data WHERE "
					+ where
					+ " ORDER BY is_primary DESC)ON contact_id = _id";
			where = null;
			break;
		// Members of the group in the last segment; the account and sync_state filter follows the
		// same sync_account_id rule as code 1.
		case 31:
			mWhere = "_id IN( SELECT contact_id FROM relationship WHERE group_id="
					+ uri.getLastPathSegment() + ")";
			if (where == null || !where.contains("sync_account_id")) {
				mWhere += " AND sync_state!=2 AND sync_account_id="
						+ accountId;
			}
			info.table = "contacts";
			break;
		// The account filter here is unconditional; only the sync_state check depends on the
		// caller's where.
		case 32:
			info.table = "contacts";
			mWhere = "sync_account_id=" + accountId
					+ " AND _id NOT IN( SELECT contact_id FROM relationship GROUP BY contact_id)";
			if (where == null || !where.contains("sync_account_id")) {
				mWhere += " AND sync_state!=2";
			}
			break;
		// Sync URIs keep the account filter but add no sync_state check, so rows with sync_state 2
		// are returned too.
		case 17:
			if(where == null || !where.contains("sync_account_id")){
				mWhere = "sync_account_id=" + accountId;
			}
			info.table = "contacts";
			break;
		case 18:
			if(where == null || !where.contains("sync_account_id")){
				mWhere = "sync_account_id="+accountId;
			}
			info.table = "groups";
			break;
		case 19:
			if(where == null || !where.contains("sync_account_id")){
				mWhere = "sync_account_id="+accountId;
			}
			info.table = "groups_count";
			break;
		case 9:
			info.table = "accounts";
			break;
		case 10:
			info.table = "accounts";
			mWhere = "_id=" + uri.getLastPathSegment();
			break;
		case 5:
			info.table = "relationship";
			break;
		// These codes set neither table nor filter, so only the caller's where carries over.
		case 6:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			break;
		// Reached for NO_MATCH and any unlisted code, so query, update and delete fail on unknown
		// URIs; insert has its own switch.
		default:
			throw new IllegalStateException(
					"Kok [ContactProvider] Unknown URL " + uri);
		}
		// Merges the two conditions; e.g. mWhere "_id=7" and where "a=1 OR b=2" give "_id=7 AND
		// (a=1 OR b=2)", the parentheses keeping the OR from bypassing the route filter.
		if (TextUtils.isEmpty(where)) {
			info.where = mWhere;
		} else if (TextUtils.isEmpty(mWhere)) {
			info.where = where;
		} else {
			info.where = mWhere + " AND (" + where + ")";
		}
	}
	
	/**
	 * 重写带有事务的批量处理方法
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Runs every operation inside one transaction on the shared database; if any throws,
		// setTransactionSuccessful is skipped and endTransaction rolls all of them back.
		SQLiteDatabase db = mDb.getWritableDatabase();
		db.beginTransaction();
		try{
			ContentProviderResult[] contentProviderResults = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return contentProviderResults;
		}finally{
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		QueryInfo info = new QueryInfo();
		route(uri, URI_MATCHER.match(uri), where, info);
		int ret = mDb.getWritableDatabase().delete(info.table, info.where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		// The substring test also matches contacts_data, so deleting data rows notifies the
		// contact and search URIs as well.
		if(info.table.contains("relationship")||info.table.contains("contacts")){
			getContext().getContentResolver().notifyChange(ContactUris.CONTACTS, null);
			getContext().getContentResolver().notifyChange(SearchUris.SEARCH, null); 
			getContext().getContentResolver().notifyChange(SearchUris.SEARCH_GROUP, null);
			getContext().getContentResolver().notifyChange(SearchUris.SEARCH_NO_GROUP, null);
			getContext().getContentResolver().notifyChange(SearchUris.SEARCH_OUTSIDE_GROUP, null);
		}
		 
		L.d(TAG, "delete uri="+uri.toString());
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		L.e("gettype", "provider");
		// Only the contact list and item codes have a MIME type; any other URI throws
		// IllegalArgumentException.
		switch (URI_MATCHER.match(uri)) {
		case 1:
		case 2:
			return "vnd.android.cursor.item/vnd.holder.label";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Stays null when the row is not inserted, the code is an item URI, or SQLite throws.
		Uri result = null;
	       long accountID =  App.get().getAccountId();
	        try {
				SQLiteDatabase db = mDb.getWritableDatabase();
		          ContentValues values;
		          long rowId;
		          if (initialValues != null) {
		              values = new ContentValues(initialValues);
		          } else {
		              values = new ContentValues();
		          }
		          switch (URI_MATCHER.match(uri)) {
		          // Each default is filled only when the caller omitted it: creation and
		          // modification times from the current clock, a random UUID sync_cid and the
		          // current account id.
		          case 1:
		              Long now = Long.valueOf(System.currentTimeMillis());
		              if (values.containsKey("created_date") == false) {
		                  values.put("created_date", now);
		              }
		              if (!values.containsKey("sync_cid") ) {
		                  values.put("sync_cid", UUID.randomUUID().toString());
		              }
		              if (!values.containsKey("sync_account_id")) {
		                  values.put("sync_account_id", accountID);
		              }
		              if (!values.containsKey("last_modified_time")) {
		                  values.put("last_modified_time",
		                          Long.valueOf(System.currentTimeMillis()));
		              }

		              // sys_contact_id is the null-column hack, letting an insert with empty
		              // values still write a row.
		              rowId = db.insert("contacts",
		                      "sys_contact_id", values);
		              // SQLiteDatabase.insert returns -1 on failure, leaving result null and
		              // sending no notification.
		              if (rowId > 0) {
		                  result = ContentUris.withAppendedId(ContactUris.CONTACTS,
		                          rowId);
		                  getContext().getContentResolver().notifyChange(
		                          ContactUris.CONTACTS, null);
		              }
		              break;
		          // Falls through: the numeric segment becomes contact_id before the shared
		          // contacts_data insert; codes 7 and 11 insert values as given.
		          case 8:
		              values.put("contact_id", uri.getLastPathSegment());
		          case 7:
		          case 11:
		              rowId = db.insert("contacts_data", null, values);
		              if (rowId > 0) {
		                  result = ContentUris.withAppendedId(ContactDataUris.CONTACT_DATA, rowId);
		              }
		              break;
		          // Groups get the same omitted-only defaults, with sync_gid as their UUID;
		          // group_desc is the null-column hack.
		          case 3:
		              if (values.containsKey("group_create_date") == false) {
		                  values.put("group_create_date", Long.valueOf(System.currentTimeMillis()));
		              }

		              if (values.containsKey("last_modified_time") == false) {
		                  values.put("last_modified_time", Long.valueOf(System.currentTimeMillis()));
		              }

		              if (values.containsKey("sync_gid") == false) {
		                  values.put("sync_gid", UUID.randomUUID().toString());
		              }

		              if (values.containsKey("sync_account_id") == false) {
		                  values.put("sync_account_id", accountID);
		              }
		              rowId = db.insert("groups", "group_desc", values);
		              if (rowId > 0) {
		                  result = ContentUris.withAppendedId(GroupUris.GROUPS, rowId);

		              }
		              break;
		          case 9:
						rowId = db.insert("accounts", null, values);
						if (rowId > 0) {
						    result = ContentUris.withAppendedId(AccountUris.ACCOUNTS, rowId);
						}
						break;
					case 5:
						rowId = db.insert("relationship", null, values);
						// A non-positive id is only logged; it is still appended to the returned
						// URI and relationship observers are notified.
						if (rowId <= 0) {
						    L.i(TAG, "insert relationship" + rowId);
						}
						result = ContentUris.withAppendedId(RelationshipUris.RELATIONSHIP,rowId);
						getContext().getContentResolver().notifyChange(RelationshipUris.RELATIONSHIP, null);
						break;
					case 2:
					case 4:
					case 6:
					case 10:
		              break;
		           default:
		              // This SQLException is not a SQLiteException, so the catch below does not
		              // stop it and it reaches the caller.
		              throw new SQLException("Failed to insert row into " + uri);
		          }

			} catch (SQLiteException e) {
				L.e("insert", e.getMessage());
			result = null;
			}
		
	        return result;
	     }

	@Override
	public boolean onCreate() {
		mDb = ContactDbHelper.get(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder) {
		QueryInfo info = new QueryInfo();
		int uriType = URI_MATCHER.match(uri);
		// Code 24 bypasses route and the database: it returns a one-row cursor holding the
		// default-preferences value setting_my_card_default_id as a string, "-1" when unset.
		if (uriType == 24) {
			MatrixCursor cursor = new MatrixCursor(
					new String[] { "SETTING_MY_CARD_DEFAULT_ID", });
			long id = PreferenceManager.getDefaultSharedPreferences(
					getContext()).getLong("setting_my_card_default_id", -1);
			String defaultId = String.valueOf(id);
			cursor.addRow(new String[] { defaultId });
			return cursor;
		}
		// route runs outside the try, so an unknown URI's IllegalStateException reaches the
		// caller.
		route(uri, uriType, where, info);

		Cursor cursor = null;
		try {
			SQLiteDatabase database = mDb
					.getWritableDatabase();
			String groupColumn = null;
//			查找出多个Contact_id，仅显示首个
			if (uri.toString().contains("card_search")) {
				groupColumn = "contact_id";
			}
			cursor = database.query(info.table, projection, info.where,
					whereArgs, groupColumn, null, sortOrder);
			// Lets notifyChange calls from insert, update and delete on this URI refresh the
			// returned cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (SQLiteException e) {
			e.printStackTrace();
			L.e(TAG, e.getMessage());
		}
		return cursor;
	}

@Override
public int update(Uri uri, ContentValues values, String where,
		String[] whereArgs) {
	
	int match = URI_MATCHER.match(uri);
	QueryInfo info = new QueryInfo();
	route(uri, match, where, info);
	// Group and card item updates stamp last_modified_time into the caller's own values when it is
	// missing.
	switch (match) {
	case 4:
        if (values.containsKey("last_modified_time") == false) {
		  values.put("last_modified_time", Long.valueOf(System.currentTimeMillis()));
	  }
	break;
	case 2:
		if(!values.containsKey("last_modified_time")){
			values.put("last_modified_time", System.currentTimeMillis());
		}
	break;
	}
	int ret = mDb.getWritableDatabase().update(info.table, values,
			info.where, whereArgs);
	getContext().getContentResolver().notifyChange(uri, null);

// The substring test matches every cards/... and contacts_data/... URI, since both bases are
// prefixes of their longer forms.
if(uri.toString().contains(ContactUris.CONTACTS.toString())||uri.toString().contains(ContactDataUris.CONTACT_DATA.toString())){
	//关联表，联系人表更改，搜索内容改变
	getContext().getContentResolver().notifyChange(ContactUris.CONTACTS, null); 
	L.d(TAG, "update notifyChange");
	getContext().getContentResolver().notifyChange(SearchUris.SEARCH, null); 
	getContext().getContentResolver().notifyChange(SearchUris.SEARCH_GROUP, null);
	getContext().getContentResolver().notifyChange(SearchUris.SEARCH_NO_GROUP, null);
	getContext().getContentResolver().notifyChange(SearchUris.SEARCH_OUTSIDE_GROUP, null);
}
	
	return ret;
}
}
