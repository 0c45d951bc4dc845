/*
 * Maintains the SQLite database ry_card.db, which holds contacts, their typed detail rows, groups,
 * group membership, sync accounts and an FTS3 search index. One shared helper is handed out by
 * get(). SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
 * below six. onCreate builds the full current schema, including triggers that delete dependent
 * rows. onUpgrade chains migration steps chosen by the stored version; each reads contacts and
 * contacts_data through raw cursors and writes back to contacts, contacts_data and search_index,
 * and some steps also move image files on disk while rewriting the paths stored for them.
 */
package com.selnoren.scanner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.SearchResult;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ContactDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
	 */
	public static final String DB_NAME = "ry_card.db";
	
	/**
	 * Schema versions; DB_VERSION_SIX is the one passed to the constructor, and onUpgrade compares
	 * the stored version against these thresholds to choose migration steps.
	 */
	private static final int DB_VERSION_ONE = 1;
	private static final int DB_VERSION_TWO = 2;
	private static final int DB_VERSION_THREE = 3;
	private static final int DB_VERSION_FOUR = 4;
	private static final int DB_VERSION_FIVE = 5;
	private static final int DB_VERSION_SIX = 6;
	
	private static final String TAG = "ContactDbHelper";
	/**
	 * Shared instance returned by get(); onCreate also assigns it.
	 */
	private static ContactDbHelper thiz = null;

	/**
	 * Private so that callers go through get(); passing DB_VERSION_SIX makes SQLiteOpenHelper call
	 * onCreate for a new file, or onUpgrade when the file's stored version is lower, the first
	 * time the database is opened.
	 */
	private ContactDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION_SIX);
		L.d(TAG, "Constructor");
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; the Context from the
	 * first call is the one kept, and later arguments are ignored.
	 */
	public static synchronized ContactDbHelper get(Context context) {
		if (null == thiz) {
			thiz = new ContactDbHelper(context);
		}

		return thiz;
	}

	/**
	 * SQLiteOpenHelper runs this once for a new database inside its own transaction, so a failing
	 * statement leaves no partial schema.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		L.d(TAG, "onCreate");

		// One row per contact; sync_account_id defaults to -1 and sync_state to 1 when an insert
		// omits them, and the two pinyin columns are the sort keys indexed below.
		db.execSQL("CREATE TABLE contacts ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "sort_name_pinyin TEXT,"
				+ "sort_company_pinyin TEXT,"
				+ "sys_contact_id TEXT,"
				+ "created_date INTEGER,"
				+ "last_modified_time INTEGER,"
				+ "recognize_state INTEGER DEFAULT 4,"
				+ "batch_gray_data TEXT,"
				+ "card_source INTEGER, "
				+ "sync_account_id INTEGER REFERENCES accounts(_id) DEFAULT -1,"
				+ "sync_cid TEXT,"
				+ "sync_timestamp INTEGER,"
				+ "sync_state INTEGER DEFAULT 1,"
				+ "sync_extra_state INTEGER DEFAULT 0," + "sync_revision INTEGER" + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_account ON contacts ( sync_account_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_name ON contacts ( sort_name_pinyin);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_company ON contacts ( sort_company_pinyin);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_date ON contacts ( created_date);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_state ON contacts ( sync_state);");

		// Deleting a contact also removes its contacts_data rows, its group links and its
		// search_index row, so callers only need to delete from contacts.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS contacts_cleanup DELETE ON contacts "
				+ " BEGIN "
				+ "DELETE FROM contacts_data WHERE contact_id = old._id;"
				+ "DELETE FROM relationship WHERE contact_id = old._id;"
				+ "DELETE FROM search_index WHERE contact_id = old._id;"
				+ "END");

		// Each row is one typed detail of a contact: mimetype_id selects the kind, and the meaning
		// of data1 to data18 depends on that kind, as the switch in upgradeTo4 shows.
		db.execSQL("CREATE TABLE contacts_data ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "contact_id INTEGER REFERENCES contacts(_id),"
				+ "mimetype_id INTEGER,"
				+ "is_primary INTEGER DEFAULT 0,"
				+ "data1 TEXT,"
				+ "data2 TEXT,"
				+ "data3 TEXT,"
				+ "data4 TEXT,"
				+ "data5 TEXT,"
				+ "data6 TEXT,"
				+ "data7 TEXT,"
				+ "data8 TEXT,"
				+ "data9 TEXT,"
				+ "data10 TEXT,"
				+ "data11 TEXT,"
				+ "data12 TEXT,"
				+ "data13 TEXT,"
				+ "data14 TEXT,"
				+ "data15 TEXT,"
				+ "data16 TEXT,"
				+ "data17 TEXT,"
				+ "data18 TEXT,"
				+ "last_modified_time INTEGER," + "dirty INTEGER," + "sync1 TEXT," + "sync2 TEXT" + ");");
		// contact_id and mimetype_id are the two columns that every migration below filters
		// contacts_data on.
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_data_index_cid ON contacts_data ( contact_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contact_data_index_type ON contacts_data ( mimetype_id);");

		db.execSQL("CREATE TABLE groups ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "group_icon TEXT,"
				+ "group_name TEXT,"
				+ "group_desc TEXT,"
				+ "group_pwd TEXT,"
				+ "group_create_date INTEGER,"
				+ "is_visible INTEGER DEFAULT 0,"
				+ "last_modified_time INTEGER,"
				+ "sync_timestamp INTEGER,"
				+ "sync_state INTEGER DEFAULT 1,"
				+ "sync_extra_state INTEGER DEFAULT 0,"
				+ "sync_account_id INTEGER REFERENCES accounts(_id),"
				+ "sync_gid TEXT," + "sync_version INTEGER," + "should_sync INTEGER," + "cate_extra_data1 TEXT" + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS group_index_account ON groups ( sync_account_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS group_index_state ON groups ( sync_state);");
		
		// Deleting a group removes its membership rows and passes the old group_icon value to the
		// SQL function _DELETE_FILE.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS groups_cleanup DELETE ON groups "
				+ "BEGIN " 
				+ "DELETE FROM relationship WHERE group_id = old._id;"
				+ "SELECT _DELETE_FILE(old.group_icon);" + "END");

		// The composite primary key lets a contact be linked to a given group at most once.
		db.execSQL("CREATE TABLE relationship ("
				+ "group_id INTEGER REFERENCES groups(_id),"
				+ "contact_id INTEGER REFERENCES contacts(_id), "
				+ "PRIMARY KEY (group_id,contact_id)"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS relation_index ON relationship ( group_id);");

		db.execSQL("CREATE TABLE accounts ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "account_name TEXT,"
				+ "account_pwd TEXT,"
				+ "account_state INTEGER DEFAULT 0,"
				+ "data_revision INTEGER DEFAULT 0,"
				+ "data_revision2 INTEGER DEFAULT 0,"
				+ "group_revision INTEGER DEFAULT 0,"
				+ "def_mycard INTEGER DEFAULT -1,"
				+ "def_mycard_sid TEXT ,"
				+ "def_mcard_time INTEGER ,"
				+ "sync_time INTEGER ,"
				+ "msg_num INTEGER,"
				+ "account_uid TEXT" + ");");
		
		// relationships whose group has sync_state 2 are left out of the count
		db.execSQL("CREATE VIEW groups_count AS SELECT _id AS _id,sync_gid AS sync_group_id,group_name AS group_name,group_desc AS group_desc," +
				"sync_account_id AS sync_account_id," +
				"COUNT(relationship.group_id) AS COUNT FROM groups LEFT OUTER JOIN relationship ON (_id=group_id AND sync_state<>2 ) GROUP BY _id");

		// FTS3 treats every column as text and ignores the declared types and the REFERENCES
		// clause; onUpgrade repeats this exact definition for stored versions below four, so the
		// two must stay identical.
		db.execSQL("CREATE VIRTUAL TABLE search_index USING FTS3(contact_id INTEGER REFERENCES contacts(_id) NOT NULL," 
				+ "thumbnail TEXT," + "content TEXT, " + "name TEXT,"+ "primary_phone TEXT, " + "email TEXT, "
				+ "name_phonetic TEXT,"+ "company_phonetic TEXT," + "company TEXT," + "title TEXT," + "time INTEGER," + "province TEXT);");
		// Records this instance as the shared one that get() returns.
		thiz = this;
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		L.d(TAG, "update from " + oldVersion + " to " + newVersion);
		// Every upgrade through this constructor targets version six, so the preference is set
		// whatever the starting version is.
		if (newVersion == DB_VERSION_SIX) {
			Common.editPreference("update_db_to_6", true);
		}
		long time = L.start();
		// Example: stored version 1 runs refreshContactPy, refreshSearch, upgradeLessTwo, the
		// search_index rebuild with upgradeTo4, then upgradeTo6; stored version 4 runs upgradeTo5
		// and then upgradeTo6; stored version 5 runs only upgradeTo6.
		if (oldVersion < DB_VERSION_THREE) {
			refreshContactPy(db);
			refreshSearch(db);
		}
		// Runs before search_index is rebuilt below, so upgradeTo4 reads the sync_cid values and
		// image paths that this step writes.
		if(oldVersion < DB_VERSION_TWO){
			upgradeLessTwo( db);
		}
		// Drops and recreates search_index, then refills it from contacts and contacts_data
		// through upgradeTo4.
		if (oldVersion < DB_VERSION_FOUR) {
			db.execSQL("DROP TABLE IF EXISTS search_index;");
			db.execSQL("CREATE VIRTUAL TABLE search_index USING FTS3(contact_id INTEGER REFERENCES contacts(_id) NOT NULL,"
					+ "thumbnail TEXT," + "content TEXT, " + "name TEXT,"+ "primary_phone TEXT, " + "email TEXT, "
					+ "name_phonetic TEXT,"+ "company_phonetic TEXT," + "company TEXT," + "title TEXT," + "time INTEGER," + "province TEXT);");
			upgradeTo4(db);
		}
		// Only a stored version of exactly 4 needs this step, because lower versions have just had
		// search_index refilled by upgradeTo4.
		if (DB_VERSION_FOUR == oldVersion) {
			upgradeTo5(db);
		}
		// Runs for every stored version below six, after any earlier step, so it also rewrites
		// paths that those steps wrote.
		if (oldVersion < DB_VERSION_SIX) {
			upgradeTo6(db);
		}
		L.diff(time, L.end());
	}
	
	/**
	 * Rewrites stored image paths that begin with Constants.WRONG_ROOT_DIR so that they begin with
	 * Constants.SELNOREN_ROOT_DIR. It does this first in search_index.thumbnail and then in data1,
	 * data2 and data3 of the contact's contacts_data rows with mimetype_id 50; for example,
	 * WRONG_ROOT_DIR followed by a file name becomes SELNOREN_ROOT_DIR followed by the same name.
	 */
	private void upgradeTo6(SQLiteDatabase db) {
		L.d(TAG, "upgradeTo6");
		String sql = "select contact_id, thumbnail from search_index";
		Cursor cursor = db.rawQuery(sql, null);
		// Returning here happens before beginTransaction, so no transaction is left open.
		if (null == cursor) {
			return;
		}
		// Updates from both loops are committed together, once setTransactionSuccessful and
		// endTransaction run after the outer loop ends.
		db.beginTransaction();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("contact_id"));
			String thumbnail = getCursorString(cursor, "thumbnail");
			// The prefix is checked literally by startsWith, but replaceFirst reads WRONG_ROOT_DIR
			// as a regular expression and SELNOREN_ROOT_DIR as a replacement pattern.
			if (!TextUtils.isEmpty(thumbnail) && thumbnail.startsWith(Constants.WRONG_ROOT_DIR)) {
				thumbnail = thumbnail.replaceFirst(Constants.WRONG_ROOT_DIR, Constants.SELNOREN_ROOT_DIR);
				L.v(TAG, "thumbnail: " + thumbnail);
				ContentValues values = new ContentValues();
				values.put("thumbnail", thumbnail);
				// The update matches by contact_id, so every search_index row of that contact
				// receives this rewritten path.
				int count = db.update("search_index", values, "contact_id = " + id, null);
				L.i(TAG, "values: " + count + "\t" + values);
			}
			
			// The contacts_data lookup is driven by search_index rows, so only contacts that have
			// an index row get their card paths rewritten.
			String query = "select " 
					+ "data1, " 
					+ "data2, " 
					+ "data3, _id"
					+ " from contacts_data" 
					+ " where contact_id = " + id 
					+ " AND mimetype_id = " + 50 + ";";
			
			Cursor cardCursor = db.rawQuery(query, null);
			if (null == cardCursor) {
				continue;
			}
			while (cardCursor.moveToNext()) {
				thumbnail = getCursorString(cardCursor, "data1");
				String front = getCursorString(cardCursor, "data3");
				String back = getCursorString(cardCursor, "data2");
				L.d(TAG, "id: " + id);
				L.d(TAG, "thumbnail: " + thumbnail);
				L.d(TAG, "front: " + front);
				L.d(TAG, "back: " + back);
				// update records whether any of the three columns changed, so rows without the old
				// prefix are not written.
				boolean update = false;
				ContentValues values = new ContentValues();
				if (!TextUtils.isEmpty(thumbnail) && thumbnail.startsWith(Constants.WRONG_ROOT_DIR)) {
					thumbnail = thumbnail.replaceFirst(Constants.WRONG_ROOT_DIR, Constants.SELNOREN_ROOT_DIR);
					values.put("data1", thumbnail);
					update = true;
				}
				if (!TextUtils.isEmpty(front) && front.startsWith(Constants.WRONG_ROOT_DIR)) {
					front = front.replaceFirst(Constants.WRONG_ROOT_DIR, Constants.SELNOREN_ROOT_DIR);
					values.put("data3", front);
					update = true;
				}
				if (!TextUtils.isEmpty(back) && back.startsWith(Constants.WRONG_ROOT_DIR)) {
					back = back.replaceFirst(Constants.WRONG_ROOT_DIR, Constants.SELNOREN_ROOT_DIR);
					values.put("data2", back);
					update = true;
				}
				if (update) {
					// Matches the single contacts_data row by its own _id, unlike the search_index
					// update, which matches by contact.
					int count = db.update("contacts_data", values,
							"_id = " + getCursorId(cardCursor),
							null);
					L.i(TAG, "values: " + count + "\t" + values);
				}
			}
			cardCursor.close();
		}
		cursor.close();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Fills in empty search_index thumbnails. For each index row with an empty thumbnail, it takes
	 * the contact's first contacts_data row with mimetype_id 50 and copies that row's data1, or
	 * data3 when data1 is empty; if both are empty, the index row is left unchanged.
	 */
	private void upgradeTo5(SQLiteDatabase db) {
		L.d(TAG, "upgradeTo5");
		String sql = "select contact_id, thumbnail from search_index";
		Cursor cursor = db.rawQuery(sql, null);
		if (null == cursor) {
			return;
		}
		while (cursor.moveToNext()) {
			String thumbnail = getCursorString(cursor, "thumbnail");
			// Index rows that already have a thumbnail are skipped.
			if (!TextUtils.isEmpty(thumbnail)) {
				L.v(TAG, "thumbnail: " + thumbnail);
				continue;
			}
			long id = cursor.getLong(cursor.getColumnIndex("contact_id"));
			String query = "select * from contacts_data where contact_id = "
					+ id + " ORDER BY mimetype_id;";
			Cursor cardCursor = db.rawQuery(query, null);
			if (null == cardCursor) {
				continue;
			}
			while (cardCursor.moveToNext()) {
				// Rows are read in mimetype_id order and other types are skipped, so the first
				// mimetype 50 row is the one used.
				if (cardCursor.getInt(cardCursor.getColumnIndex("mimetype_id")) != 50) {
					continue;
				}
				thumbnail = getCursorString(cardCursor, "data1");
				L.d(TAG, "id: " + id);
				L.d(TAG, "thumbnail: " + thumbnail);
				if (TextUtils.isEmpty(thumbnail)) {
					thumbnail = getCursorString(cardCursor, "data3");
					L.d(TAG, "thumbnail--front: " + thumbnail);
				}
				if (!TextUtils.isEmpty(thumbnail)) {
					ContentValues values = new ContentValues();
					values.put("thumbnail", thumbnail);
					int count = db.update("search_index", values, "contact_id = " + id, null);
					L.i(TAG, "values: " + values + count);
				}
				// Stops after the first mimetype 50 row even when it gave no path, so later rows
				// of that type are never tried.
				break;
			}
			cardCursor.close();
		}
		cursor.close();
	}

	/**
	 * Refills search_index from contacts. Each contact row is loaded into a Contact, its
	 * contacts_data rows are attached by mimetype, and the SearchResult.SearchContactVO built from
	 * that Contact is inserted as one index row; a contact for which fromContact returns null gets
	 * no row.
	 */
	private void upgradeTo4(SQLiteDatabase db) {
		String sql = "select _id, " 
				+ "sort_name_pinyin, "
				+ "sort_company_pinyin, "
				+ "created_date, "
				+ "sync_cid, "
				+ "sync_state, "
				+ "sync_revision, "
				+ "sync_extra_state" 
				+ " from contacts";
		Cursor c = db.rawQuery(sql, null);
		if (null == c) {
			return;
		}
		try {
			while (c.moveToNext()) {
				Contact contact = new Contact();
				contact.setId(c.getLong(c.getColumnIndex("_id")));
				contact.setNamePY(c.getString(c.getColumnIndex("sort_name_pinyin")));
				contact.setCompanyPY(c.getString(c.getColumnIndex("sort_company_pinyin")));
				contact.setCreateTime(c.getLong(c.getColumnIndex("created_date")));
				contact.setSyncCid(c.getString(c.getColumnIndex("sync_cid")));
				contact.setSyncStatus(c.getInt(c.getColumnIndex("sync_state")));
				contact.setRevisionNumber(c.getInt(c.getColumnIndex("sync_revision")));
				//获取contact相对应的contacts_data数据
				String query = "select * from contacts_data where contact_id = "
						+ contact.getId() + " ORDER BY mimetype_id;";
				// This cursor is closed in the inner finally even if building an entity throws,
				// while the outer finally closes the contacts cursor.
				Cursor cursor = db.rawQuery(query, null);
				if (null == cursor) {
					continue;
				}
				try {
					while (cursor.moveToNext()) {
						int mimeType = cursor.getInt(cursor.getColumnIndex("mimetype_id"));
						// Rows whose mimetype_id matches none of these cases are skipped.
						switch (mimeType) {
						case ContactsContractEntities.NameCard.MIMETYPE_ID:
							// NameCard receives data1, data3 and data2 in that order, the same
							// columns that upgradeTo6 logs as thumbnail, front and back.
							contact.addNameCard(new ContactsContractEntities.NameCard(getCursorString(cursor, "data1"), 
									getCursorString(cursor, "data3"), 
									getCursorString(cursor, "data2")).id(getCursorId(cursor)));
							break;
						case ContactsContractEntities.StructuredName.MIMETYPE_ID:
							contact.setName(new ContactsContractEntities.StructuredName(
									getCursorString(cursor, "data1")).id(getCursorId(cursor)));
							break;
						case ContactsContractEntities.Organization.MIMETYPE_ID:
							contact.addOrganization(new ContactsContractEntities.Organization(
									getCursorString(cursor, "data1"), 
									getCursorString(cursor, "data4"),
									getCursorInt(cursor, "data2"),
									getCursorString(cursor, "data3"),
									getCursorString(cursor, "data6"))
									.id(getCursorId(cursor)));
							break;
						case ContactsContractEntities.Phone.MIMETYPE_ID:
							contact.addPhone(new ContactsContractEntities.Phone(getCursorString(cursor, "data1"),
									getCursorInt(cursor, "data2"), getCursorString(cursor, "data3"))
									.id(getCursorId(cursor)));
							break;
						case ContactsContractEntities.Email.MIMETYPE_ID:
							contact.addEmail(new ContactsContractEntities.Email(getCursorString(cursor, "data1"),
									getCursorInt(cursor, "data2"), getCursorString(cursor, "data3"))
									.id(getCursorId(cursor)));
							break;
						case ContactsContractEntities.StructuredPostal.MIMETYPE_ID:
							contact.addStructuredPostal(new ContactsContractEntities.StructuredPostal(
									getCursorString(cursor, "data1"),
									getCursorString(cursor, "data4"),
									getCursorString(cursor, "data7"),
									getCursorString(cursor, "data8"),
									getCursorString(cursor, "data9"),
									getCursorInt(cursor, "data2"),
									getCursorString(cursor, "data3"))
									.id(getCursorId(cursor)));
							break;
						}
					}
				} finally {
					cursor.close();
				}

				contact.queryAttribution();

				SearchResult.SearchContactVO search = SearchResult.SearchContactVO.fromContact(contact);
				if (null == search) {
					continue;
				}
				ContentValues values = search.toContentValues();
				db.insert("search_index", null, values);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Looks up the column by name, so the cursor must include _id; the value is read as an int.
	 */
	private int getCursorId(Cursor c) {
		return c.getInt(c.getColumnIndex("_id"));
	}
	
	/**
	 * Lowercases the column name before the lookup; every name passed in this class is already
	 * lowercase.
	 */
	private String getCursorString(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column.toLowerCase()));
	}
	
	private int getCursorInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndex(column.toLowerCase()));
	}

//替换cover,contact,group
	private void upgradeLessTwo(SQLiteDatabase db) {
		// First pass: every contact gets the current account id from App, a fresh random UUID as
		// sync_cid, sync_state 1 and revision 0. The third pass names image files after this
		// sync_cid, so this pass must come first.
		String sql = "select _id from contacts";
		Cursor c = db.rawQuery(sql, null);
		try {
			if (c != null) {
				while (c.moveToNext()) {
					sql = "update contacts set sync_account_id="+App.get().getAccountId()+" ,sync_cid = '"+UUID.randomUUID().toString()+"',sync_state = 1,sync_revision = 0 where _id = "+c.getInt(0);
					db.execSQL(sql);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
         // Second pass: each group gets a random UUID as sync_gid, sync_state 1 and version 0.
         sql = "select _id from groups;";
		 c = db.rawQuery(sql, null);
		 try {
			if (c != null) {
				while (c.moveToNext()) {
					sql = "update groups set sync_gid = '"+UUID.randomUUID().toString()+"',sync_state = 1,sync_version = 0 where _id = "+c.getInt(0);
					db.execSQL(sql);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		  // Third pass: moves each contact's card images to names built from its sync_cid under
		  // Constants.PIC_PATH_IN_SDCARD; for example, sync_cid "abc" gives a front path ending
		  // "abc.jpg" and a thumbnail path ending "abc_t.jpg".
		  sql = "select _id,sync_cid from contacts";
		  c = db.rawQuery(sql, null);
			String oldPath=null;
			String cover=null;
			String sql2=null;
			Cursor c2=null;
		try {
			  if (c != null) {
				  while (c.moveToNext()) {
					  // Reset for each contact, so a contact with no mimetype 50 row gets cover ""
					  // and no rename instead of the previous contact's values.
					  oldPath = null;
					  cover = "";
					  sql = "select data3,data1 from contacts_data where contact_id = "+c.getString(0) +" and mimetype_id = 50";
					  if (c2 != null) { c2.close(); }
					  c2 = db.rawQuery(sql, null);
					  // Only the first mimetype 50 row is read; data3 is taken as the old front
					  // image path and data1 as the thumbnail.
					  if (c2.moveToNext()) {
						    oldPath = c2.getString(0);
						 String thumb = c2.getString(1);
						 cover = TextUtils.isEmpty(thumb) ? "" : thumb;
						 // An empty thumbnail gives cover ""; a thumbnail equal to the front path
						 // also gives "", since that file is moved as the front; with an empty
						 // front path, cover keeps the old thumbnail path; otherwise the thumbnail
						 // is copied to the "_t.jpg" name.
						 if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(thumb)) {
							 if (oldPath.equals(thumb)) {
								 cover="";
							 }else {
								  cover = Constants.PIC_PATH_IN_SDCARD+c.getString(1)+"_t.jpg";
								  File cardFile = new File(thumb);
								  File newCard =new File(cover);
								  FileInputStream fis = null;
								  FileOutputStream fos = null;
								  File sdCardDir = new File(Constants.PIC_PATH_IN_SDCARD);
								  boolean success = false;
								  if (!sdCardDir.exists()) {
									  
									sdCardDir.mkdirs();// 如果不存在，则创建路径名
								  }
								  // Copies in 1024-byte chunks. The source file is deleted only
								  // after a complete copy; on an IOException, cover falls back to
								  // the old thumbnail path, which still exists.
								  if (cardFile.exists()) {
									  try {
										  fis=new FileInputStream(cardFile);
										  fos = new FileOutputStream(newCard);
										  byte[] buffer = new byte[1024];
										  int length;
										  while ((length = fis.read(buffer)) > 0) {
											  fos.write(buffer, 0, length);
										  }
										  success = true;
									  } catch (IOException e) {
										  e.printStackTrace();
										  cover = thumb;
									  } finally {
										try {
											if (fis != null) {
												fis.close();
											}
											if (fos != null) {
												fos.close();
											}
											if (success) {
												cardFile.delete();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								  }
							 }
						 }
					  }
					  // These updates run for every contact. When no mimetype 50 row exists, the
					  // contacts_data update matches nothing, but search_index.thumbnail is still
					  // set to frontPath.
					  String frontPath = Constants.PIC_PATH_IN_SDCARD+c.getString(1)+".jpg";
					  sql2 = "update contacts_data set data1= '"+cover+"',data3='"+frontPath+"' where contact_id = "+c.getString(0) +" and mimetype_id = 50";
					  db.execSQL(sql2);
					  sql2 = "update search_index set thumbnail = '"+frontPath+"' where contact_id = "+c.getString(0) ;
					  db.execSQL(sql2);
						// move the old front image to its new path
						if (!TextUtils.isEmpty( oldPath)) {
							// The old front file is moved, not copied, so after a successful
							// rename only frontPath holds it.
							File fileOldPath = new File(oldPath);
								if (fileOldPath.exists()) {
								fileOldPath.renameTo(new File(frontPath));
								}
						}
				  }
			  }
		} finally {
			// Closes the outer cursor and the last per-contact cursor; earlier per-contact cursors
			// are closed before each reuse inside the loop.
			if (c != null) {
				c.close();
			}
			if (c2 != null) {
				c2.close();
			}
		}
	}

	/**
	 * Recomputes contacts.sort_company_pinyin from data1 of contacts_data rows with mimetype_id 4,
	 * and sort_name_pinyin from rows with mimetype_id 7, using PinyinConverter.cnToSpell. A
	 * contact with several such rows keeps the value from the last row the cursor returns.
	 */
	private void refreshContactPy(SQLiteDatabase db) {
		// Check COMPANY Info
        String sql = "select  contact_id,data1 from contacts_data where mimetype_id=4 ";
        Cursor c = db.rawQuery(sql, null);
       if(c!=null){
        	ContentValues values=null;
    		while(c.moveToNext()){
    			values=new ContentValues();
    			values.put("sort_company_pinyin", PinyinConverter.cnToSpell(c.getString(c.getColumnIndex("data1"))));
    			db.update("contacts", values, " _id = "+c.getString(c.getColumnIndex("contact_id")), null);
    		}
        }
        if(c!=null){
        	c.close();
        }
        
        // Check NAME Info
        String sql2 = "select  contact_id,data1 from contacts_data where mimetype_id=7 ";
        Cursor c2 = db.rawQuery(sql2, null);
       if(c2!=null){
        	ContentValues values=null;
    		while(c2.moveToNext()){
    			values=new ContentValues();
    			values.put("sort_name_pinyin", PinyinConverter.cnToSpell(c2.getString(c2.getColumnIndex("data1"))));
    			db.update("contacts", values, " _id = "+c2.getString(c2.getColumnIndex("contact_id")), null);
    		}
        }
        if(c2!=null){
        	c2.close();
        }
	}

	/**
	 * Rebuilds the content column of search_index for every contact, running one contacts_data
	 * query per contact through spliceSearchContent.
	 */
	private void refreshSearch(SQLiteDatabase db) {
		String sql = "select _id from contacts";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			while (c.moveToNext()) {
				String contact_id = c.getString(c.getColumnIndex("_id"));
				spliceSearchContent(db, contact_id);
			}
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Joins data1 of all the contact's rows except those with mimetype_id 11 and 50, putting "|"
	 * after each value; a value that starts with a Chinese character is preceded by its pinyin and
	 * ",". For example, rows "张三" and "13800" give cnToSpell("张三") + ",张三|13800|".
	 */
	private void spliceSearchContent(SQLiteDatabase db, String contact_id) {
		String sql = "select data1 from contacts_data where mimetype_id != 11 and  mimetype_id != 50 and contact_id = "
				+ contact_id;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			StringBuilder sb = new StringBuilder();
			while (c.moveToNext()) {
				String data1 = c.getString(c.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(data1)
						&& PinyinConverter.isChinese(data1.charAt(0))) {
					sb.append(PinyinConverter.cnToSpell(data1)).append(",");
				}
				sb.append(data1).append("|");
			}
			// Written even when the contact has no matching rows, which sets content to "".
			updateSearchContent(db, sb.toString(), contact_id);
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Only updates existing search_index rows for the contact; no row is inserted, so a contact
	 * without an index row stays unindexed.
	 */
	private void updateSearchContent(SQLiteDatabase db, String content,
			String contact_id) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		db.update("search_index", values, " contact_id = " + contact_id, null);
	}
}
