/*
 * Keeps scanned business cards in the app's own contacts database and can copy them into the
 * Android system contacts. Writes to the app database go through ContactProvider as one
 * ContentProviderOperation batch per call, after which the SearchAccessor index is refreshed.
 * Reads rebuild a Contact by loading its contacts row and then each of its data rows. The
 * remaining methods read or change contacts rows by sync_cid or _id with raw SQL through
 * mDbHelper. In sync_state, the value 2 marks a contact as deleted, and the deleted-aware counts
 * and positions skip those rows.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.ContactDataUris;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.ContactProvider;
import com.selnoren.scanner.db.ContactUris;
import com.selnoren.scanner.db.attribution.AttributionQuery;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.localaccount.GroupInfo;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class ContactAccessor extends BaseAccessor {
	/**
	 * Runs every provider batch and provider query; the constructor sets it and refuses null.
	 */
	private ContentResolver mContentResolver = null;
	/**
	 * Opened once from the application context and used for the raw SQL methods that bypass the
	 * provider.
	 */
	private ContactDbHelper mDbHelper = ContactDbHelper.get(App.get());
	private static final String TAG = "ContactAccessor";

	public ContactAccessor(ContentResolver cr) { 
		if (cr == null) throw new IllegalArgumentException();
		mContentResolver = cr;
	} 

	/**
	 * * 插入一个名片，支持同时插入name, email, phone, address
	 * 
	 * @param contact 待插入的名片
	 * @return 是否插入成功
	 */
	public boolean insert(Contact contact, boolean isIfInsertToSysContacts) {
		
		// Rejects a null contact before any operation is built.
		if (contact == null) throw new IllegalArgumentException();
		ArrayList<ContentProviderOperation> opsKok = new ArrayList<ContentProviderOperation>();
		// Batch index of the contacts-row insert, which is added first, so 0 is handed to every
		// detail operation below.
		int backRefKokRowId = 0;

		//添加联系人主表类容
		ContactsContractEntities.StructuredName structuredNameKok = contact.getName();
		// A contact with no name still gets a name row, built from an empty display name.
		if (structuredNameKok ==null) structuredNameKok = new ContactsContractEntities.StructuredName("");
		
		if (TextUtils.isEmpty(contact.getSyncId())) {
			contact.setSyncCid(contact.getSyncId());
		}
		
		//设置拼音
		contact.setNamePY(PinyinConverter.cnToSpell(structuredNameKok.getDisplayName()));
		// Both sort keys are stored on the contact first, so the contacts row and the later search
		// indexing see the same values.
		contact.setCompanyPY(makeContactCompanyPinYin(contact));
		
		// Must stay the first operation: its result at index 0 supplies the new id below, and the
		// detail operations use index 0 as their back reference.
		opsKok.add(ContentProviderOperation.newInsert(ContactUris.CONTACTS)
				.withValue("sort_name_pinyin", contact.getNamePY()) 
				.withValue("sort_company_pinyin", contact.getCompanyPY()) 
				.withValue("sync_state", contact.getSyncStatus()) 
				.withValue("sync_extra_state", contact.getSyncExtraState()) 
				.withValue("sync_revision", contact.getRevisionNumber()) 
				.withValue("sync_cid", contact.getSyncId()) 
				.withValue("card_source", contact.getCardSource())
				.withValue("sync_account_id", App.get().getAccountId())
				.withValue("created_date", contact.getCreateTime())
				.build());

		//添加联系人详细内容
		opsKok.add(structuredNameKok.toInsertKokOperation(backRefKokRowId));

		ContactsContractEntities.Nickname nickname = contact.getNickname();
		if (nickname != null)
			opsKok.add(nickname.toInsertKokOperation(backRefKokRowId));

		if (!ArrayUtils.isEmpty(contact.getPhones())) {
			for (ContactsContractEntities.Phone phone : contact.getPhones()) {
				//为电话手机添加归属地
				phone.setProvince(AttributionQuery.query(phone.getNumber()));
				
				// The province is looked up from the number just before the row is built, so each
				// inserted phone carries its attribution.
				opsKok.add(phone.toInsertKokOperation(backRefKokRowId));
			}
		}
		
		if (!ArrayUtils.isEmpty(contact.getEmails())) {
			for (ContactsContractEntities.Email email : contact.getEmails())
				opsKok.add(email.toInsertKokOperation(backRefKokRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getStructuredPostals())) {
			for (ContactsContractEntities.StructuredPostal postal : contact.getStructuredPostals()) 
				opsKok.add(postal.toInsertKokOperation(backRefKokRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getOrganizations())) {
			for (ContactsContractEntities.Organization organization : contact.getOrganizations())
				opsKok.add(organization.toInsertKokOperation(backRefKokRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getWebsites())) { 
			for (ContactsContractEntities.Website website : contact.getWebsites())
				opsKok.add(website.toInsertKokOperation(backRefKokRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getNote())) {
			for (ContactsContractEntities.Note note : contact.getNote())
				opsKok.add(note.toInsertKokOperation(backRefKokRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getNameCards())) {
			for (ContactsContractEntities.NameCard nameCard : contact.getNameCards())
				opsKok.add(nameCard.toInsertKokOperation(backRefKokRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getIms())) {
			for (ContactsContractEntities.Im im: contact.getIms())
				opsKok.add(im.toInsertKokOperation(backRefKokRowId));
		}
		
		if (contact.getNotepad() != null) {
			opsKok.add(contact.getNotepad().toInsertKokOperation(backRefKokRowId));
		}

		
		// The system copy is written first, in its own batch, and its boolean result is not used
		// here, so it can be written even when the app batch below fails.
		if (isIfInsertToSysContacts) {
			insertToAccount(contact, 
					new AccountInfo(App.get().getString(R.string.audit_account_system), 
							App.get().getString(R.string.audit_account_system), false, 0));
		}
		
		ContentProviderResult[] results;
		try {
			results = mContentResolver.applyBatch(ContactProvider.AUTHORITY, opsKok);
			// results[0] belongs to the contacts insert; its URI ends in the new row id, e.g. a
			// URI ending in /42 gives id 42.
			if (results != null && results.length > 0 && results[0].uri != null) {
				contact.setId(ContentUris.parseId(results[0].uri));
				// Indexing runs only after the id has been set, so the search entry refers to the
				// stored row.
				SearchAccessor.index(contact);
				return true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		
		// Reached when applyBatch throws or returns no usable first URI; the contact's id is left
		// unchanged.
		return false;
	}
	

	/**
	 * * 将名片插入到系统通讯录的指定账户中
	 * 
	 * @param contact 待插入的名片
	 * @param accountInfo 目标账户
	 * @return 是否插入成功
	 */
	public boolean insertToAccount(Contact contact, AccountInfo accountInfo) {
		
		// Only the contact is checked; a null accountInfo fails when getType is called.
		if (contact == null) throw new IllegalArgumentException();

		// A separate batch against the system ContactsContract authority, independent of the app's
		// own batch.
		ArrayList<ContentProviderOperation> sysOps = new ArrayList<ContentProviderOperation>();
		int backRefSysRowId = 0;
		
		//instert contact to sys database
		int rawContactInsertIndex = sysOps.size();

		// Type 1 files the raw contact under the given account; type 0 uses null account type and
		// name, which the system provider treats as a contact with no account. For any other type
		// no raw-contact row is added, and index 0 then holds the name operation.
		if (accountInfo.getType() == 1) {
			sysOps.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, accountInfo.getAccountType())
					.withValue(RawContacts.ACCOUNT_NAME, accountInfo.getAccountName())
					.build());
		} else if (accountInfo.getType() == 0) {
			sysOps.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.build()); 
		}	
		
		// Same empty-name fallback and pinyin fields as in insert, so calling this method alone
		// also leaves the contact's sort keys set.
		ContactsContractEntities.StructuredName structuredNameSys = contact.getName();
		if (structuredNameSys == null) structuredNameSys = new ContactsContractEntities.StructuredName("");
		
		contact.setNamePY(PinyinConverter.cnToSpell(structuredNameSys.getDisplayName()));
		contact.setCompanyPY(makeContactCompanyPinYin(contact));
		
		// Back reference 0 is the raw-contact insert added first when the account type is 0 or 1.
		sysOps.add(structuredNameSys.toInsertSysOperation(backRefSysRowId));


		ContactsContractEntities.Nickname nickname = contact.getNickname();
		if (nickname != null)
			sysOps.add(nickname.toInsertSysOperation(backRefSysRowId));

		if (!ArrayUtils.isEmpty(contact.getPhones())) {
			for (ContactsContractEntities.Phone phone : contact.getPhones()) {
				sysOps.add(phone.toInsertSysOperation(backRefSysRowId));
			}
		}

		if (!ArrayUtils.isEmpty(contact.getEmails())) {
			for (ContactsContractEntities.Email email : contact.getEmails())
				sysOps.add(email.toInsertSysOperation(backRefSysRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getStructuredPostals())) {
			for (ContactsContractEntities.StructuredPostal postal : contact.getStructuredPostals())
				sysOps.add(postal.toInsertSysOperation(backRefSysRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getOrganizations())) {
			for (ContactsContractEntities.Organization organization : contact.getOrganizations())
				sysOps.add(organization.toInsertSysOperation(backRefSysRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getWebsites())) { 
			for (ContactsContractEntities.Website website : contact.getWebsites())
				sysOps.add(website.toInsertSysOperation(backRefSysRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getNote())) {
			for (ContactsContractEntities.Note note : contact.getNote())
				sysOps.add(note.toInsertSysOperation(backRefSysRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getNameCards())) {
			for (ContactsContractEntities.NameCard nameCard : contact.getNameCards())
				sysOps.add(nameCard.toInsertSysOperation(backRefSysRowId));
		}

		if (!ArrayUtils.isEmpty(contact.getIms())) {
			for (ContactsContractEntities.Im im: contact.getIms())
				sysOps.add(im.toInsertSysOperation(backRefSysRowId));
		}
		
		//add membership for every checked group of the account
		if (accountInfo.getChilds() != null) {
			// One membership row is added per group, linked to the raw contact by back reference.
			for (GroupInfo group : accountInfo.getChilds()) {
				// Groups with a non-positive id or left unchecked are skipped.
				if (group.getGroupId() > 0 && group.isChecked()) {
					sysOps.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(GroupMembership.GROUP_ROW_ID, group.getGroupId())
							.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
							.build());
				}
			}
		}
		
		try {
			//picture avatar insert
			Bitmap bm = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.ic_launcher);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the bytes.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] photo = baos.toByteArray();
			// Every contact written here gets the launcher icon as its photo, linked to batch
			// index 0.
			sysOps.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, photo)
					.build());
			
			ContentProviderResult[] resSys;
			resSys = mContentResolver.applyBatch(ContactsContract.AUTHORITY, sysOps);
			// Any non-null result counts as success; per-operation results are not inspected.
			if (resSys != null) {
				return true;
			}
			
		} catch (RemoteException e) {
			L.e(TAG, "insertToAccount:" + e.getLocalizedMessage());
		} catch (OperationApplicationException e) {
			L.e(TAG, "insertToAccount:" + e.getLocalizedMessage());
		} catch (Exception e) {
			L.e(TAG, "insertToAccount:" + e.getLocalizedMessage());
		}
		
		// Exceptions of every kind, including from decoding or compressing the bitmap, are logged
		// and turned into false.
		return false;
	}

	/**
	 * 按 sync_cid 查找名片
	 * @param contactId
	 * @return 返回加载好的Contact实例
	 */
	public Contact query(String contactId) {
		// Maps a sync_cid to the local _id, then loads the full contact by that id.
		String selection = "select _id from contacts where sync_cid = ?";
		Cursor cursor = null;
		try {
			// String.valueOf turns a null argument into the text "null", so a null id searches for
			// that literal.
			cursor = mDbHelper.getReadableDatabase().rawQuery(selection, new String[] {String.valueOf(contactId)});
			// Only the first matching row is used if several share the sync_cid.
			if (cursor.moveToNext()) {
				long sysId = cursor.getLong(0);
				return query(sysId);
			}
		} finally {
			closeCursor(cursor);
		}
		// No row for the sync_cid gives null.
		return null;
	}

	/**
	 * Returns the _id for a sync_cid without loading the contact.
	 */
	public long queryId(String contactId) {
		// An empty or null sync_cid skips the query and yields -1.
		if (!TextUtils.isEmpty(contactId)) {

			String selection = "select _id from contacts where sync_cid = ?";
			SQLiteDatabase db = ContactDbHelper.get(App.get()).getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(selection, new String[] {contactId});
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				closeCursor(cursor);
			}
		}
		return -1L;
	}
	/**
	 * 按名片 id 加载名片及其全部详细数据
	 * @param contactId
	 * @return 返回加载好的Contact实例
	 */
	public Contact query(long contactId) {
		// Negative ids give null without querying; 0 is still looked up.
		if(contactId < 0) return null;
		Contact contact = new Contact();
		Cursor cursor = null;
		// The getters below read by position, so this order must match the setter calls, e.g.
		// index 5 is created_date.
		String[] cols = {"sort_name_pinyin", "sort_company_pinyin", "sync_cid", 
				"sync_state","sync_revision", "created_date",
				"sync_extra_state", "card_source"};
		try {
			cursor = mContentResolver.query(ContentUris.withAppendedId(ContactUris.CONTACTS, contactId), cols, null, null,null);
			// No contacts row for the id gives null, and the data rows are never read.
			if (cursor != null && cursor.moveToFirst()) {
				contact.setNamePY(cursor.getString(0));
				contact.setCompanyPY(cursor.getString(1));
				contact.setSyncCid(cursor.getString(2));
				contact.setSyncStatus(cursor.getInt(3));
				contact.setRevisionNumber(cursor.getInt(4));
				contact.setCreateTime(cursor.getLong(5));
				contact.setSyncExtraState(cursor.getInt(6));
				contact.setCardSource(cursor.getInt(7));
			} else {
				return null;
			}
		} finally {
			closeCursor(cursor);
		}

		contact.setId(contactId);
		try {
			// Reads every data row of the contact, ordered by mimetype_id, so rows of one kind
			// arrive together.
			String where = "contact_id = " + contactId;
			cursor = mContentResolver.query(ContactDataUris.CONTACT_DATA, null, where, null, "mimetype_id");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int mimetype = getCursorInt(cursor, "mimetype_id");
					// Each row is dispatched on its mimetype id and its dataN columns are mapped
					// to that entity; the column order inside each constructor must match how the
					// row was written.
					switch (mimetype) {
					case ContactsContractEntities.Phone.MIMETYPE_ID:
						ContactsContractEntities.Phone phone = new ContactsContractEntities.Phone(getCursorString(cursor, "data1"), 
								getCursorInt(cursor, "data2"), getCursorString(cursor, "data3")).id(getCursorId(cursor));
						// data4 holds the province stored at insert or update time.
						phone.setProvince(getCursorString(cursor, "data4"));
						contact.addPhone(phone);
						break;
					case ContactsContractEntities.Nickname.MIMETYPE_ID:
						contact.setNickname(new ContactsContractEntities.Nickname(getCursorString(cursor, "data1")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.Email.MIMETYPE_ID:
						contact.addEmail(new ContactsContractEntities.Email(getCursorString(cursor, "data1"),
								getCursorInt(cursor, "data2"), getCursorString(cursor, "data3")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.StructuredName.MIMETYPE_ID:
						contact.setName(new ContactsContractEntities.StructuredName(getCursorString(cursor, "data1")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.StructuredPostal.MIMETYPE_ID:
						// Argument order is data1, data4, data7, data8, data9, then the int type
						// in data2 and the label in data3.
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
					case ContactsContractEntities.Im.MIMETYPE_ID:
						contact.addIm(new ContactsContractEntities.Im(getCursorInt(cursor, "data2"), getCursorString(cursor, "data3"), 
								getCursorString(cursor, "data6")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.Organization.MIMETYPE_ID:
						contact.addOrganization(new ContactsContractEntities.Organization(getCursorString(cursor, "data1"),
								getCursorString(cursor, "data4"), getCursorInt(cursor, "data2"), 
								getCursorString(cursor, "data3"), getCursorString(cursor, "data6")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.Website.MIMETYPE_ID:
						contact.addWebSite(new ContactsContractEntities.Website(getCursorString(cursor, "data1"), getCursorInt(cursor, "data2"),
								getCursorString(cursor, "data3")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.NameCard.MIMETYPE_ID:
						// data3 is passed before data2 here, unlike the other kinds.
						contact.addNameCard(
								new ContactsContractEntities.NameCard(	getCursorString(cursor, "data1"), 
										getCursorString(cursor, "data3"),
										getCursorString(cursor, "data2"))
										.id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.Note.MIMETYPE_ID:
						contact.addNote(new ContactsContractEntities.Note(getCursorString(cursor, "data1")).id(getCursorId(cursor)));
						break;
					case ContactsContractEntities.Notepad.MIMETYPE_ID:
						contact.setNotepad(new ContactsContractEntities.Notepad(getCursorString(cursor, "data1")).id(getCursorId(cursor)));
						break;
					// Rows of unknown mimetype are ignored.
					default:
						break;
					}
				}
			}
		} finally {
			closeCursor(cursor);
		}
		// The id is set before the data rows are read, so a contact with no data rows still comes
		// back with its id and contacts-row fields.
		return contact;
	}

	/**
	 * 查询并完整加载所有名片
	 */
	public ArrayList<Contact> queryAll() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			// Only ids are read here; each contact is then fully loaded with a separate query per
			// contact.
			cursor = mContentResolver.query(ContactUris.CONTACTS, new String[] {"_id"}, null, null, null);
			if (cursor == null) return list;
			while (cursor.moveToNext()) {
				// query(long) can return null when a row disappears in between, and that null is
				// added to the list as is.
				Contact contact = query(cursor.getLong(0));
				L.d(TAG, contact);
				list.add(contact);
			}
		} finally {
			closeCursor(cursor);
		}
		return list;
	}
	
	/*
	 * contacts whose sync_state is greater than 0, numbered with increasing revisions
	 */
	public ArrayList<Contact> queryUncommited(final int curRevision) {
		ArrayList<Contact> list = new ArrayList<Contact>();
		Cursor cursor = null;
		// Selects every contact with sync_state above 0, which includes those marked deleted with
		// 2.
		String selection = "select _id from contacts where sync_state > 0";
		// Revisions are handed out upward from the current one: with curRevision 10 and three
		// rows, the contacts get 11, 12 and 13.
		int rv = curRevision;
		
		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(selection, null);
			
			if (cursor == null) return list;
			while (cursor.moveToNext()) {
				Contact contact = query(cursor.getLong(0));
				// Divides the stored creation time by 1000 on the returned objects only; e.g.
				// 1500000 becomes 1500, and the database keeps its value.
				contact.setCreateTime(contact.getCreateTime() / 1000L);
				rv++;
				contact.setRevisionNumber(rv);
				list.add(contact);
			}
		} finally {
			closeCursor(cursor);
		}
		return list;
	}
	
	/*
	 * pinyin of the first non-empty company of the contact's organizations
	 *  @param contact
	 * @return  the company's pinyin, or an empty string
	 */
	private static String makeContactCompanyPinYin(Contact contact) {
		// Organizations are checked in list order and the first non-empty company wins; with no
		// such company the key is the empty string.
		if (!ArrayUtils.isEmpty(contact.getOrganizations())) {
			for (ContactsContractEntities.Organization o: contact.getOrganizations()) {
				if (!TextUtils.isEmpty(o.getCompany())) {
					return PinyinConverter.cnToSpell(o.getCompany());
				}
			}
		}
		return "";
	}
	
	/*
	 * mark contact as deleted 
	 */
	public int makeContactAsDeleted(String sync_id){
		// Soft delete: the row stays, but sync_state 2 keeps it out of countNotDeleted and index.
		String sql = "update contacts set sync_state = 2 where sync_cid = ?";
		return executeUpdateDelete(mDbHelper.getWritableDatabase(), sql, String.valueOf(sync_id));
	}
	
	/*
	 * delete contact from db
	 */
	public int deleteSyncContact(String sync_id) {
		SQLiteDatabase mSQLiteDatabase = mDbHelper.getWritableDatabase();
		// Hard delete of the contacts row; returns the number of rows removed, 0 when no sync_cid
		// matches.
		return mSQLiteDatabase.delete("contacts", 
				"sync_cid = ?", new String[] {String.valueOf(sync_id)});
	}
	
	/*
	 * update revision and sync state 
	 */
	public boolean updateSyncStateAndRevision(Contact contact) {
		SQLiteDatabase mSQLiteDatabase = mDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("sync_state", contact.getSyncStatus());
		values.put("sync_revision", contact.getRevisionNumber());
		
		// The table name is written as "Contacts" here; SQLite table names are matched
		// case-insensitively, so this updates the same table. The method returns true whatever the
		// update affected.
		mSQLiteDatabase.update("Contacts", values,
				"_id=?", new String[] { String.valueOf(contact.getId())});
		return true;
	}
	/*
	 * update every details by contact object
	 */
	public boolean update(Contact update, boolean isIfUpdateSysContacts) {
		// The id must not be negative; it then selects both the contacts row and the data rows to
		// change.
		if (update == null || update.getId() < 0) 
			throw new IllegalArgumentException("contact can't be null & contactId must be greater than 0");
		// The long id is narrowed to int before it is handed to every update operation.
		final int contactId = (int)update.getId();
		ArrayList<ContentProviderOperation> opsSys = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> opsKok = new ArrayList<ContentProviderOperation>();

		ContactsContractEntities.StructuredName structuredName = update.getName();
		// The contacts row, with its pinyin and sync fields, is rewritten only when the contact
		// has a name; without one, only detail rows change.
		if (structuredName != null) {
			opsSys.add(structuredName.toUpdateSysOperation(contactId));
			update.setNamePY(PinyinConverter.cnToSpell(structuredName.getDisplayName()));
			update.setCompanyPY(makeContactCompanyPinYin(update));
			
			// Overwrites every sync field with the contact's current values, so the caller must
			// set them before calling.
			opsKok.add(ContentProviderOperation.newUpdate(ContactUris.CONTACTS)
					.withSelection("_id = ?", new String[]{String.valueOf(contactId)})
					.withValue("sort_name_pinyin", update.getNamePY())
					.withValue("sort_company_pinyin", update.getCompanyPY())
					.withValue("sync_state", update.getSyncStatus())
					.withValue("sync_extra_state", update.getSyncExtraState())
					.withValue("sync_revision", update.getRevisionNumber())
					.withValue("sync_cid", update.getSyncId())
					.withValue("sync_account_id", App.get().getAccountId())
					.withValue("created_date", update.getCreateTime())
					.build());
			opsKok.add(structuredName.toUpdateKokOperation(contactId));
			
			
		}
		ContactsContractEntities.Nickname nickname = update.getNickname();
		if (nickname != null) {
			opsSys.add(nickname.toUpdateSysOperation(contactId));
			opsKok.add(nickname.toUpdateKokOperation(contactId));
		}
		// The province is recomputed from the number on every update, so an edited number gets a
		// new attribution.
		if (!ArrayUtils.isEmpty(update.getPhones())) {
			for (ContactsContractEntities.Phone phone : update.getPhones()) {
				
				//add attribution
				phone.setProvince(AttributionQuery.query(phone.getNumber()));
				
				opsSys.add(phone.toUpdateSysOperation(contactId));
				opsKok.add(phone.toUpdateKokOperation(contactId));
			}
		}

		if (!ArrayUtils.isEmpty(update.getEmails())) {
			for (ContactsContractEntities.Email email : update.getEmails()) {
				opsSys.add(email.toUpdateSysOperation(contactId));
				opsKok.add(email.toUpdateKokOperation(contactId));
				
			}
		}

		if (!ArrayUtils.isEmpty(update.getStructuredPostals())) {
			for (ContactsContractEntities.StructuredPostal postal : update.getStructuredPostals()) {
				opsSys.add(postal.toUpdateSysOperation(contactId));
				opsKok.add(postal.toUpdateKokOperation(contactId));
			}
		}
		if (!ArrayUtils.isEmpty(update.getOrganizations())) {
			for (ContactsContractEntities.Organization organization : update.getOrganizations()) {
				opsSys.add(organization.toUpdateSysOperation(contactId));
				opsKok.add(organization.toUpdateKokOperation(contactId));
			}
		}
		if (!ArrayUtils.isEmpty(update.getWebsites())) {
			for (ContactsContractEntities.Website website : update.getWebsites()) {
				opsSys.add(website.toUpdateSysOperation(contactId));
				opsKok.add(website.toUpdateKokOperation(contactId));
			}
		}
		if (!ArrayUtils.isEmpty(update.getNote())) {
			for (ContactsContractEntities.Note note : update.getNote()) {
				opsSys.add(note.toUpdateSysOperation(contactId));
				opsKok.add(note.toUpdateKokOperation(contactId));
			}
		}
		if (!ArrayUtils.isEmpty(update.getNameCards())) {
			for (ContactsContractEntities.NameCard nameCard : update.getNameCards()){
				opsSys.add(nameCard.toUpdateSysOperation(contactId));
				opsKok.add(nameCard.toUpdateKokOperation(contactId));
			}
		}
		if (!ArrayUtils.isEmpty(update.getIms())) {
			for (ContactsContractEntities.Im im : update.getIms()) {
				opsSys.add(im.toUpdateSysOperation(contactId));
				opsKok.add(im.toUpdateKokOperation(contactId));
			}
		}
		// The notepad row goes only to the app database batch.
		if (update.getNotepad() != null) {
			opsKok.add(update.getNotepad().toUpdateKokOperation(contactId));
		}
		ContentProviderResult[] resKok;
		try {
			// Only opsKok is submitted, and it goes to the app provider.
			resKok = mContentResolver.applyBatch(ContactProvider.AUTHORITY, opsKok);
			// On success the search index is rebuilt from the updated object; exceptions give
			// false with nothing reindexed.
			if (resKok  != null) {
				SearchAccessor.index(update);
				return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * @param sync_cid
	 * @param state new sync_extra_state (image state)
	 */
	public void updateImageState(String sync_cid, int state) {
		// Sets sync_extra_state for every row with this sync_cid; the state is inserted into the
		// SQL text and the sync_cid is bound.
		String sql_update = "update contacts set sync_extra_state = " + state + " where sync_cid = ?";
		mDbHelper.getWritableDatabase().execSQL(sql_update, new Object[] {String.valueOf(sync_cid)});
		return;
	}
	/**
	 * judge if the special contact exists by sync id
	 * @param syncid
	 * @return true if the contact is alive else return false
	 */
	public boolean isContactExists(String syncid) {
		String sql_query = "select _id from contacts where sync_cid = ?";
		Cursor cr = null;
		int num = 0;
		try {
			cr = mDbHelper.getReadableDatabase().rawQuery(sql_query, new String[] {String.valueOf(syncid)});
			// The number of rows with this sync_cid decides existence; duplicates still count as
			// existing.
			num = cr.getCount();
		} finally {
			closeCursor(cr);
		}
		return num != 0;
	}
	/**
	 * get contacts whose sync_extra_state equals the given state from the db
	 * @return Contact collection
	 */
	public ArrayList<Contact> getContactsBasedOnImageState(int state) {
		// Loads the full contact for each match, largest _id first.
		String sql_query = "select _id from contacts where sync_extra_state = " + state + " order by _id desc";
		Cursor cr  = null;
		ArrayList<Contact> collection = new ArrayList<Contact>();
		try {
			cr = mDbHelper.getReadableDatabase().rawQuery(sql_query, null);
			if (cr != null) {
				while (cr.moveToNext()) {
					Contact contact = query(cr.getLong(0));
					collection.add(contact);
				}
			} else
				return collection;
		} finally {
			closeCursor(cr);
		}
		return collection;
	}
	
	/*
	 *获得名片库中名片总数
	 */
	public int count(){
		// Counts all rows, including those marked deleted.
		String selection = "select count(_id) as c from contacts";
		SQLiteDatabase db = ContactDbHelper.get(App.get()).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selection, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			closeCursor(cursor);
		}
		return 0;
		
	}
	
	/*
	 * 获得名片库中没有被标记为被删除的名片总数
	 */
	public int countNotDeleted(){
		// Counts rows whose sync_state is not 2, the deleted mark.
		String selection = "select count(_id) from contacts WHERE sync_state <> 2 ";
		SQLiteDatabase db = ContactDbHelper.get(App.get()).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selection, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			closeCursor(cursor);
		}
		return 0;
		
	}
	
	/*
	 *获得名片在未被删除的名片中的位置 
	 */
	public int index (long contactId){
		// Zero-based position among non-deleted contacts in _id order: with non-deleted ids 3, 5
		// and 8, contact 8 gives 2.
		String selection = "select count(_id) from contacts where _id < "+contactId+" AND sync_state <> 2";
		SQLiteDatabase db = ContactDbHelper.get(App.get()).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selection, null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0)  ;
			}
		} finally {
			closeCursor(cursor);
		}
		// Only reached when the count query returns no row.
		return -1;
		
	}
	
	/**
	 * 把所有的名片中的PY取出来，放到字符串数组中
	 * @return
	 */
	public String[] getAllNamePy(){
		String[] returnData = null;
		String selection = "select distinct sort_name_pinyin from contacts";
		SQLiteDatabase db = ContactDbHelper.get(App.get()).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selection, null);
			// With no rows the method returns null, not an empty array.
			if (cursor.getCount() > 0 ) {
				returnData = new String[cursor.getCount()];
				int i = 0;
				while( cursor.moveToNext()){
					// The array is sized from getCount of the distinct query, so each distinct
					// sort key fills one slot.
					returnData[i] = cursor.getString(cursor.getColumnIndex("sort_name_pinyin"));
					i++;
				}
			}
		} catch (Exception e) {
		}
		finally {
			closeCursor(cursor);
		}
		// Exceptions are swallowed, so a failure mid-read returns a partly filled array or null.
		return returnData;
	}
	
	/**
	 * 把所有的名片中的名字都取出来
	 * @return
	 */
	public List<String> getAllName(){
		List<String> returnData = new ArrayList<String>();
		// Names come from the search_index table, not from contacts, so they reflect what
		// SearchAccessor indexed.
		String selection = "select distinct name from search_index";
		SQLiteDatabase db = ContactDbHelper.get(App.get()).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selection, null);
			// Exceptions are swallowed; the caller gets whatever names were read, possibly an
			// empty list.
			if (cursor.getCount() > 0 ) {
				while( cursor.moveToNext()){
					returnData.add(cursor.getString(cursor.getColumnIndex("name")));
				}
			}
		} catch (Exception e) {
		}
		finally {
			closeCursor(cursor);
		}
		return returnData;
	}
	
	/**
	 * Deletes each card's image files, then empties the contacts and groups tables; rows are
	 * removed even if no image directory exists.
	 */
	public void deleteAllData(){
		
		Cursor cursor = null;
		String selection = "select sync_cid from contacts";
		String path = "";
		String root = Constants.PIC_PATH_IN_SDCARD;
		try {
			
			File file = new File(root);
			// Image files are only looked for when the picture directory exists.
			if(file.exists()){
				//图片目录存在时删除每个名片的图片
				 cursor = mDbHelper.getWritableDatabase().rawQuery(selection, null);
					
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Three files per sync_cid are removed if present: for "abc" these are
						// abc.jpg, abc_b.jpg and abc_t.jpg under the picture path.
						path = root + cursor.getString(0) + ".jpg";
						File temp_file = new File(path);
						if (temp_file.exists()) temp_file.delete();
						path = root + cursor.getString(0) + "_b.jpg";
						File temp_file_b = new File(path);
						if (temp_file_b.exists()) temp_file_b.delete();
						path = root + cursor.getString(0) + "_t.jpg";
						File temp_file_t = new File(path);
						if (temp_file_t.exists()) temp_file_t.delete();
					}
				}
			}
			
		} finally {
			closeCursor(cursor);
		}
		// Runs after the cursor is closed, because the sync_cid values were needed to build the
		// file names.
		selection = "delete from contacts";
		mDbHelper.getWritableDatabase().execSQL(selection);
		selection = "delete from groups";
		mDbHelper.getWritableDatabase().execSQL(selection);
	}
	
	/**
	 * Reads sync_extra_state by the contact's sync_cid; the first matching row is used.
	 */
	public int getSyncExtraState(Contact contact){
		String selection = "select sync_extra_state from contacts where sync_cid = ?";
		Cursor cursor = null;
		try {
			cursor = mDbHelper.getWritableDatabase().rawQuery(selection, new String[] {String.valueOf(contact.getSyncId())});
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			} else {
				// -1 means no row has this sync_cid.
				return -1;
			}
		} finally {
			closeCursor(cursor);
		}
	}
	/**
	 * Same statement as updateImageState, keyed by the contact's sync_cid.
	 */
	public void setSyncExtraState(Contact contact, int state) {
		String selection = "update contacts set sync_extra_state = "+state+" where sync_cid = ?";
		mDbHelper.getWritableDatabase().execSQL(selection, new Object[] {String.valueOf(contact.getSyncId())});
	}
	
	/**
	 * 按拼音查找名片
	 * @param py
	 * @return
	 */
	public ArrayList<Contact> getPhoneByPy(String py){
		ArrayList<Contact> returnArrContct = null;
		
		// An empty or null pinyin returns null; otherwise the result is a list, possibly empty.
		if (!TextUtils.isEmpty(py)) {
			returnArrContct = new ArrayList<Contact>();
			// Exact match on the stored name pinyin; several contacts can share one key.
			String selection = "select _id from contacts where sort_name_pinyin = ?";
			SQLiteDatabase db = ContactDbHelper.get(App.get()).getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(selection, new String[] {py});
				if (cursor.getCount()>0) {
					while (cursor.moveToNext()) {
						long id  = cursor.getLong(cursor.getColumnIndex("_id"));
						Contact contact = query(id);
						if (contact != null) {
							returnArrContct.add(contact);
						}
					}
				}
			} catch (Exception e) {
			}
			finally {
				closeCursor(cursor);
			}
		}
		// Exceptions are swallowed, so the list may hold only the contacts loaded before the
		// failure.
		return returnArrContct;

	}

	

}
