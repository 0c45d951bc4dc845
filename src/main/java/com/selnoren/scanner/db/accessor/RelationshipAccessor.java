/*
 * Manages contact-to-group membership rows in the relationship table. Single add, check and delete
 * calls go through the ContentResolver given to the constructor. updateRelationship rewrites a
 * whole group's membership directly on the database from ContactDbHelper. addContactToGroup calls
 * isContactInGroup first, so this path never inserts the same pair twice. updateRelationship maps
 * each sync contact id to a local contact id, then looks up the local group, clears that group's
 * rows and reinserts them.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.RelationshipUris;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;

final class RelationshipAccessor extends BaseAccessor{
    private static final String TAG = "RelationshipAccessor";

	private ContentResolver mContentResolver = null;
	private ContactDbHelper mDbHelper = null;
	
	/**
	 * A null resolver throws IllegalArgumentException, so the resolver-based methods can use
	 * mContentResolver without a null check.
	 */
	public RelationshipAccessor(ContentResolver resolver){
        if(resolver != null){
            mContentResolver = resolver;
        }
        else{
            throw new IllegalArgumentException();
        }
        mDbHelper = ContactDbHelper.get(App.get());
	}

	public long addContactToGroup(long contactId, long groupId) {
		long relationshipId = -1;
        // An existing pair inserts nothing and returns the constant 2, not the existing row id.
        if(isContactInGroup(contactId, groupId)){
            return 2;		
        }
		
		ContentValues cv = new ContentValues();
		cv.put("contact_id", contactId);
		cv.put("group_id", groupId);
		
		Uri uri = mContentResolver.insert(RelationshipUris.RELATIONSHIP, cv);
		// If the insert gives back no usable uri, parseId throws, the error is logged and -1 is
		// returned.
		try{
            relationshipId = ContentUris.parseId(uri);
		}
		catch(Exception ex){
		    L.e(TAG,ex.toString());
		}

		return relationshipId;
	}
	
	public boolean isContactInGroup(long contactId, long groupId){
		boolean inGroup = false;
		
		Cursor cursor = mContentResolver.query(RelationshipUris.RELATIONSHIP, null,
				"contact_id = ? AND group_id = ?", 
				new String[]{String.valueOf(contactId), String.valueOf(groupId)}, null);
		// A null cursor skips this block and falls through to return false.
		if(cursor != null){
			try{
			    if (cursor.moveToFirst()) {
				    inGroup = true;
			    }
			}
			finally{
			    if(cursor != null){
			        cursor.close();
			    }
			}
			return inGroup;
		}
		
		if(cursor != null){
            cursor.close();
        }
		return inGroup;
	}
	
	public boolean delContactFromGroup(long contactId, long groupId) {
		boolean result = false;

		int count = mContentResolver.delete(
				RelationshipUris.RELATIONSHIP, 
				"group_id = ? AND contact_id = ?", 
				new String[]{
				    String.valueOf(groupId), 
				    String.valueOf(contactId)}
				);
		// True when at least one row matched; deleting a pair that does not exist returns false.
		result = count > 0;
				
		return result;
	}
	
	public boolean delContactFromAllGroup(long contactId){
		boolean result = false;

		int count = mContentResolver.delete(
				RelationshipUris.RELATIONSHIP, 
				"contact_id = ?", 
                new String[]{
                    String.valueOf(contactId)}
				);
		result = count > 0;
        
		return result;
	}
	
	public void updateRelationship(Group group) {
        String[] serverGroupContacts = group.getContacts();   
        System.out.println("after getcontacts");
        // When ArrayUtils.isEmpty reports no contacts, the method returns before any change, so
        // the group's existing rows are kept as they are.
        if(ArrayUtils.isEmpty(serverGroupContacts)){
        	return;
        }
        
		String[] contactsId = new String[serverGroupContacts.length];
		Cursor cursor = null;
		String groupId = null;
		try{
            System.out.println("first for");
    		// Contact ids are resolved before the group's rows are deleted. Entries with no local
    		// contact come back as empty strings and are skipped in the insert loop.
    		for(int i = 0; i < serverGroupContacts.length; i++){
    		    System.out.println(group.getName()+": "+serverGroupContacts[i]);
    			contactsId[i] = getContactsBySyncCid(serverGroupContacts[i]);
    		}
    		
    		String sql = "select _id from groups where sync_gid = ?";
    		
    		cursor = mDbHelper.getReadableDatabase().rawQuery(sql,
    		        new String[]{String.valueOf(group.getSyncId())});
    		// Only the first matching group row is used.
    		while(cursor.moveToNext()){
    			groupId = cursor.getString(0);
    			break;
    		}
    		if(!TextUtils.isEmpty(groupId)){
    			sql = "delete from relationship where group_id = '"+groupId+"'";
    			mDbHelper.getWritableDatabase().execSQL(sql);
    		}else{
    			// With no local group for this sync id, nothing is deleted or inserted.
    			return;
    		}
    		
    		System.out.println("second for");
    		for(String cid : contactsId){
    			if(TextUtils.isEmpty(cid)){
    				continue;
    			}
    			System.out.println(group.getName()+": "+cid);
    			// Values are positional, group id first and contact id second, so they must match
    			// the column order of the relationship table.
    			sql = "insert into relationship values("+groupId+","+cid+")";
    			mDbHelper.getWritableDatabase().execSQL(sql);
    		}
		}
		finally{
		    closeCursor(cursor);
		}
	}
	
	/**
	 * Returns the local _id of the first contact with this sync id, or an empty string when none
	 * matches.
	 */
	private String getContactsBySyncCid(String syncCid){
		String sql = "";
		sql = "select _id from contacts where sync_cid = ?";
		
		String result = "";
		Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sql,
		        new String[]{String.valueOf(syncCid)});
		while(cursor.moveToNext()){
		    result = cursor.getString(0);
		    break;
		}
		closeCursor(cursor);
		
		return result;
	}
	
}
