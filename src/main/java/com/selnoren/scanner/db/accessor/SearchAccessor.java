/*
 * Maintains the search_index table and reads it back as SearchResult objects. One shared instance,
 * created on the first call to get, holds the ContactDbHelper used by every query. Both search
 * methods take their SQL from SearchHelper and copy the cursor row by row into SearchContactVO
 * entries. The cursor is closed in a finally block even when reading a row throws. The static
 * index and deleteContact calls write the table: index converts a Contact and either updates its
 * row or inserts a new one, keyed by contact_id.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.cardcase.SearchFilter;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.accessor.SearchHelper.SearchOrderType;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.SearchResult;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;

import java.util.ArrayList;

final class SearchAccessor extends BaseAccessor 
{
	private static final String SEARCH_TABLE = "search_index";
	/**
	 * Lazily created singleton; get is synchronized so concurrent first calls build only one
	 * instance.
	 */
	private static SearchAccessor thiz;
	private ContactDbHelper mDbHelper = null;

	private SearchAccessor(){
	    mDbHelper = ContactDbHelper.get(App.get());
	}
	
	public static synchronized SearchAccessor get(){
		if(thiz == null){
            thiz = new SearchAccessor();
		}
		return thiz;
	}

	/**
	 * Passes the group id and order straight to the deprecated SearchHelper.buildSql, then fills
	 * each entry the same way as the SearchFilter overload.
	 */
	public SearchResult search(long groupId, String keyword, 
			SearchOrderType searchOrderType, Boolean isAscending) {
		SearchResult searchResult = new SearchResult();
		ArrayList<SearchContactVO> searchContactList = new ArrayList<SearchContactVO>();

		Cursor contactsInGroupCursor = null;
		long s = L.start();
		
		String sql = SearchHelper.buildSql(
                groupId, keyword, searchOrderType, isAscending);
		
		try{
			contactsInGroupCursor = mDbHelper.getReadableDatabase().
					rawQuery(sql, null);
			if(contactsInGroupCursor == null){
				// A null cursor gives a null result rather than an empty SearchResult, while no
				// matching rows gives an empty contact list, so callers must handle both.
				return null;
			}
            SearchContactVO searchContactVO;
			while(contactsInGroupCursor.moveToNext()){
				searchContactVO = new SearchContactVO();

				searchContactVO.Name = getCursorString(contactsInGroupCursor, 
						"name");
				
				// Null or empty names become "" so the first-character conversion below always
				// gets a non-null string.
				searchContactVO.Name = TextUtils.isEmpty(searchContactVO.Name)? 
				        "" : searchContactVO.Name;
				
				searchContactVO.PhoneticCompany = 
						getCursorString(contactsInGroupCursor, 
					"company_phonetic");
				
				searchContactVO.PrimaryPhone = 
						getCursorString(contactsInGroupCursor, 
					"primary_phone");

				searchContactVO.PhoneticName = 
						getCursorString(contactsInGroupCursor, 
					"name_phonetic");

				searchContactVO.Content = 
						getCursorString(contactsInGroupCursor, 
						"content");

				searchContactVO.Province =
						getCursorString(contactsInGroupCursor,
						"province");
				
				// The negative-id query does not join contacts and selects no sync_cid column, so
				// the sync id is read only for group ids of zero or more.
				if(groupId > -1){
					searchContactVO.SyncCid = 
						getCursorString(contactsInGroupCursor, 
								"sync_cid");
				}
				searchContactVO.Email = 
						getCursorString(contactsInGroupCursor, 
								"email");
				searchContactVO.FrontCardImg = 
						getCursorString(contactsInGroupCursor, 
								"thumbnail");
				searchContactVO.OrgCompany = 
						getCursorString(contactsInGroupCursor, 
								"company");
				searchContactVO.OrgTitle = 
						getCursorString(contactsInGroupCursor, 
						"title");
				
				searchContactVO.Time = getCursorLong(contactsInGroupCursor,
				        "time");
				
				// The id is read by position, so every query SearchHelper builds must put the
				// contact id in the first column.
				searchContactVO.ContactId = contactsInGroupCursor.getLong(0);
				
				// First letters of company and name are derived here from the values just read;
				// they are not stored in the index.
				searchContactVO.CompanyFirstChar = 
				        PinyinConverter.getFirstCharPinyin(
				                searchContactVO.OrgCompany);
				searchContactVO.NameFirstChar = 
		                PinyinConverter.getFirstCharPinyin(
		                        searchContactVO.Name);
				
				searchContactList.add(searchContactVO);
			}
		}
		finally{
		    closeCursor(contactsInGroupCursor);
		}
		searchResult.setContacts(searchContactList);

		long e = L.end();
		L.diff(s, e);

		return searchResult;
	}
	
	/**
	 * 根据条件搜索名片夹里面的名片
	 * @param searchFilter just condition we filter data
	 * @return contacts search result
	 */
	public SearchResult search(SearchFilter searchFilter) {
        // Same row mapping as the older overload, but the SQL and the group id test come from the
        // filter.
        SearchResult searchResult = new SearchResult();
        ArrayList<SearchContactVO> searchContactList = 
                new ArrayList<SearchContactVO>();

        Cursor contactsInGroupCursor = null;
        long s = L.start();
        
        String sql = SearchHelper.buildSql(searchFilter);
        
        try{
            contactsInGroupCursor = mDbHelper.getReadableDatabase().
                    rawQuery(sql, null);
            if(contactsInGroupCursor == null){
                // Null when the cursor is null; an empty list when no rows match.
                return null;
            }
            SearchContactVO searchContactVO;
            while(contactsInGroupCursor.moveToNext()){
                searchContactVO = new SearchContactVO();

                searchContactVO.Name = getCursorString(contactsInGroupCursor, 
                        "name");
                
                searchContactVO.Name = TextUtils.isEmpty(searchContactVO.Name)? 
                        "" : searchContactVO.Name;
                
                searchContactVO.PhoneticCompany = 
                        getCursorString(contactsInGroupCursor, 
                    "company_phonetic");
                
                searchContactVO.PrimaryPhone = 
                        getCursorString(contactsInGroupCursor, 
                    "primary_phone");

                searchContactVO.PhoneticName = 
                        getCursorString(contactsInGroupCursor, 
                    "name_phonetic");

                searchContactVO.Content = 
                        getCursorString(contactsInGroupCursor, 
                        "content");

                searchContactVO.Province =
                        getCursorString(contactsInGroupCursor,
                        "province");
                
                // sync_cid is read only for non-negative group ids, because the negative-id query
                // does not select it.
                if(searchFilter.getCurrGroupId()> -1){
                    searchContactVO.SyncCid = 
                        getCursorString(contactsInGroupCursor, 
                                "sync_cid");
                }
                searchContactVO.Email = 
                        getCursorString(contactsInGroupCursor, 
                                "email");
                searchContactVO.FrontCardImg = 
                        getCursorString(contactsInGroupCursor, 
                                "thumbnail");
                L.d("SearchResult", searchContactVO.FrontCardImg);
                searchContactVO.OrgCompany = 
                        getCursorString(contactsInGroupCursor, 
                                "company");
                searchContactVO.OrgTitle = 
                        getCursorString(contactsInGroupCursor, 
                        "title");
                
                searchContactVO.Time = getCursorLong(contactsInGroupCursor,
                        "time");
                
                // Positional read of the contact id; it relies on the query listing the contact id
                // first.
                searchContactVO.ContactId = contactsInGroupCursor.getLong(0);
                
                searchContactVO.CompanyFirstChar = 
                        PinyinConverter.getFirstCharPinyin(
                                searchContactVO.OrgCompany);
                searchContactVO.NameFirstChar = 
                        PinyinConverter.getFirstCharPinyin(
                                searchContactVO.Name);
                
                searchContactList.add(searchContactVO);
            }
        }
        finally{
            closeCursor(contactsInGroupCursor);
        }
        searchResult.setContacts(searchContactList);

        long e = L.end();
        L.diff(s, e);

        return searchResult;
	}
	
	private void upsert(SearchContactVO contact){
		// Null entries and ids below 1 are ignored and nothing is written.
		if(contact == null || contact.ContactId < 1){
			return;
		}
		
		ContentValues cv = contact.toContentValues();
		
		// An existing row for this contact is overwritten with the values from toContentValues;
		// otherwise a new row is inserted.
		if(exist(contact.ContactId)){
		    mDbHelper.getWritableDatabase().update(SEARCH_TABLE, 
		            cv, "contact_id = " + contact.ContactId, 
		            null);
		}
		else{
		    mDbHelper.getWritableDatabase().insert(
		            SEARCH_TABLE, null, cv);
		}
	}
	
	private boolean exist(long contactId){
		Cursor cursor = null;
		try{
		    cursor = mDbHelper.getReadableDatabase().rawQuery(
		            "select contact_id" +
		            " from " + SEARCH_TABLE + " where " + 
		            "contact_id = " + contactId + ";", null);
		    // True when at least one row has this contact id; a null cursor counts as not found.
		    if (cursor != null && cursor.moveToFirst()){
		        return true;
		    }
		    else{
		        return false;
		    }
		}
		finally{
		    closeCursor(cursor);
		}
	}
	
	/**
	 * Removes every index row for the contact; an id with no row changes nothing.
	 */
	private void delete(long contactId){
	    mDbHelper.getWritableDatabase().delete(
	            SEARCH_TABLE, "contact_id = ?", 
	            new String[]{String.valueOf(contactId)});
	}
	
	/**
	 * Converts the contact with SearchContactVO.fromContact and upserts it through the shared
	 * instance.
	 */
	public static void index(Contact contact){
		SearchAccessor.get().upsert(
		        SearchResult.SearchContactVO.fromContact(contact));
	}
	
	/**
	 * Removes the contact's row from search_index through the shared instance.
	 */
	public static void deleteContact(long contactId){
		SearchAccessor.get().delete(contactId);
	}
}
