/*
 * Acts as a single shared front end that passes contact, group, membership and search calls to
 * accessor objects, which are built on first use from the application's ContentResolver. Beyond
 * passing calls through, it keeps sync bookkeeping consistent. While the user is logged in, edits
 * mark the affected contacts and groups with state 3. Deleting a contact or group in state 0 or 3
 * while logged in only flags it as deleted; otherwise the row is removed outright. get() must
 * first run after the App instance exists, because the constructor reads its ContentResolver.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentResolver;

import com.selnoren.scanner.App;
import com.selnoren.scanner.cardcase.SearchFilter;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.model.SearchResult;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.P;

import java.util.ArrayList;
import java.util.List;

public class DB {
    /**
     * Sentinel group ids that addContactToGroup refuses with -1 instead of writing a membership
     * row.
     */
    public static final int GROUP_ALL = 0;
    public static final int GROUP_NOT_IN_ANY = 0x7FFFFFFF;

    private ContentResolver mContentResolver = null;

    /**
     * Single shared instance, created by the first get() call and reused after that.
     */
    private static DB thiz = null;

    /**
     * You should call this only after App.onCreate, especially in some
     * lifecycle callbacks of Activity.
     */
    private DB() {
        mContentResolver = App.get().getContentResolver();
    }

    /* lazy initialization of concrete accessors */
    private ContactAccessor mContactAccessor = null;
    /**
     * The contact, group and relationship accessors are each built from mContentResolver the first
     * time they are needed and reused afterwards.
     */
    private ContactAccessor getContactAccessor() {
        if (mContactAccessor == null) {
            mContactAccessor = new ContactAccessor(mContentResolver);
        }
        return mContactAccessor;
    }

    private GroupAccessor mGroupAccessor = null;
    private GroupAccessor getGroupAccessor() {
        if (mGroupAccessor == null) {
            mGroupAccessor = new GroupAccessor(mContentResolver);
        }
        return mGroupAccessor;
    }

    private RelationshipAccessor mRelationshipAccessor = null;
    private RelationshipAccessor getRelationshipAccessor() {
        if (mRelationshipAccessor == null) {
            mRelationshipAccessor = new RelationshipAccessor(mContentResolver);
        }
        return mRelationshipAccessor;
    }

    private SearchAccessor mSearchAccessor = null;
    /**
     * Unlike the other accessors, this one comes from SearchAccessor's own get() rather than being
     * built on the resolver.
     */
    private SearchAccessor getSearchAccessor() {
        if (mSearchAccessor == null) {
        	mSearchAccessor = SearchAccessor.get();
        }
        return mSearchAccessor;
    }

    /**
     * Synchronized so that concurrent first calls still create only one DB.
     */
    public static synchronized DB get() {
        if (thiz == null) {
            thiz = new DB();
        }
        return thiz;
    }

    /**
     * Sets sync state 1 before the insert, then raises the key_have_new_person preference flag.
     * insertToSys is passed through unchanged, a null contact throws IllegalArgumentException, and
     * the same object is returned.
     */
    public Contact addContact(Contact contact, boolean insertToSys) {
    	if (contact == null) throw new IllegalArgumentException("contact can not be null");

    	contact.setSyncStatus(1);

    	getContactAccessor().insert(contact, insertToSys);

    	P.putBoolean("key_have_new_person", true);

    	return contact;
    }

    /**
     * Same flow as addContact, but for records that arrive from sync: it sets state 0 and always
     * inserts with insertToSys false.
     */
    public Contact addContactFromSync(Contact contact) {
    	if (contact == null) {
    		throw new IllegalArgumentException("contact can not be null");
    	} else {
            contact.setSyncStatus(0);
            getContactAccessor().insert(contact, false);
            P.putBoolean("key_have_new_person", true);

            return contact;
    	}
    }

    /**
     * Returns false for a null contact without calling the accessor.
     */
    public boolean addContactToAccount(Contact contact, AccountInfo ai) {
    	if (contact == null) return false;

    	return getContactAccessor().insertToAccount(contact, ai);
    }

    public Contact getContact(long id) {
        return getContactAccessor().query(id);
    }

    public Contact getContact(String syncCid) {
        return getContactAccessor().query(syncCid);
    }

    public long getContactID(String syncCid) {
        return getContactAccessor().queryId(syncCid);
    }

    /**
     * Loads the contact first because the deletion path depends on its stored sync state and sync
     * id.
     */
    public int delContact(long id) {
    	Contact contact = getContact(id);

    	return delContact(contact);
    }

    private int makeContactAsDeleted(String syncCid) {
        return getContactAccessor().makeContactAsDeleted(syncCid);
    }

    /**
     * While logged in, a contact in state 0 or 3 is not removed. It is taken out of every group,
     * which marks those groups as modified, then flagged as deleted, and 0 is returned. Any other
     * state, or being logged out, deletes the row by sync id and returns the accessor's result.
     */
    public int delContact(Contact contact) {
		if (App.get().isLogin()) {
			switch (contact.getSyncStatus()) {
			case 0:
				delContactFromAllGroup(contact.getId());
				makeContactAsDeleted(contact.getSyncId());
				return 0;

			case 3:
				delContactFromAllGroup(contact.getId());
				makeContactAsDeleted(contact.getSyncId());
				return 0;
			}
		}

		// 不同步时删除联系人
		return getContactAccessor().deleteSyncContact(contact.getSyncId());
    }

    /**
     * Deletes by sync id regardless of login or sync state.
     */
    public int delSyncContact(Contact contact) {
		// 同步时删除联系人
		return getContactAccessor().deleteSyncContact(contact.getSyncId());
    }

    public void updateSyncStateAndRevision(Contact contact) {
    	getContactAccessor().updateSyncStateAndRevision(contact);
    }

    /**
     * Sets the bNeedCompile flag and, when logged in, turns state 0 into 3 while other states stay
     * as they are. It then marks each group holding the contact as modified and writes the
     * contact. Example: a logged-in contact in state 0 that belongs to groups 4 and 7 ends in
     * state 3, with both groups marked.
     */
    public void updateContact(Contact contact) {
    	L.editIBooleanPreference("bNeedCompile", true);

    	if (App.get().isLogin()) {
    		// 标记联系人为"已修改"
    		switch (contact.getSyncStatus()) {
    		case 0:
    			contact.setSyncStatus(3);
    			break;
    		default:
    			break;
    		}
    	}

		// 标记联系人所属的联系人组为"已修改"
		Tuple<Integer, String> idAndNames = getContactGroups(contact.getId());
		Integer[] groupIds = idAndNames.Items1;
		if (!ArrayUtils.isEmpty(groupIds)) {
			// This loop runs whether or not the user is logged in. makeGroupAsModified leaves a
			// group unchanged if its sync_state is 1.
			for (Integer id : groupIds) {
				long groupId = id.intValue();
				getGroupAccessor().makeGroupAsModified(groupId);
			}
		}

        getContactAccessor().update(contact, false);
    }

    public boolean isContactExists(String syncId) {
        return getContactAccessor().isContactExists(syncId);
    }

    public ArrayList<Contact> getAllContacts() {
        return getContactAccessor().queryAll();
    }

	public int makeGroupAsDeleted(String syncGid) {
		return getGroupAccessor().makeGroupAsDeleted(syncGid);
	}

    public void updateGroupSyncState(Group g) {
    	getGroupAccessor().updateSyncStateAndRevision(g);
    }

    public void updateRelationship(Group g) {
        getRelationshipAccessor().updateRelationship(g);
    }

    public long createGroup(String name) {
        return getGroupAccessor().createGroup(name);
    }

    public long createGroup(Group group) {
    	return getGroupAccessor().createGroup(group);
    }

    public ArrayList<Group> getGroups() {
        return getGroupAccessor().getGroups();
    }

    public long getGroup(String groupName) {
        return getGroupAccessor().getGroup(groupName);
    }

    public boolean isGroupExisted(String name) {
        return getGroupAccessor().isGroupExisted(name);
    }

	public boolean isGroupExisted(long group_Id) {
		return getGroupAccessor().isGroupExisted(group_Id);
	}

    public int deleteGroup(long groupId) {
    	Group group = getGroupAccessor().queryById(groupId);
        return deleteGroup(group);
    }

    public int deleteGroup(String groupName) {
    	Group group = getGroupAccessor().queryByName(groupName);
        return deleteGroup(group);
    }

    /**
     * While logged in, a group in state 0 or 3 is only set to state 2 by sync_gid, and 1 is
     * returned. Otherwise the row is deleted by sync_gid and the deleted count is returned.
     */
    public int deleteGroup(Group group) {
		if (App.get().isLogin()) {
			switch (group.getSyncStatus()) {
			case 0:
				makeGroupAsDeleted(group.getSyncId());
				return 1;

			case 3:
				makeGroupAsDeleted(group.getSyncId());
				return 1;
			}
		}

		// 不同步时删除联系人组
		return getGroupAccessor().deleteGroup(group);
	}

    public int deleteSyncGroup(Group group){
    	// 同步时删除联系人组
    	return getGroupAccessor().deleteSyncGroup(group);
    }

    public long renameGroup(long groupId, String newName) {
    	if (App.get().isLogin()) {
    		getGroupAccessor().makeGroupAsModified(groupId);
    	}

        return getGroupAccessor().renameGroup(groupId, newName);
    }

    /**
     * The group is marked by oldName before the rename, because afterwards no row carries that
     * name and the marking lookup would match nothing.
     */
    public long renameGroup(String oldName, String newName) {
    	if (App.get().isLogin()) {
    		getGroupAccessor().makeGroupAsModified(oldName);
    	}

        return getGroupAccessor().renameGroup(oldName, newName);
    }

    /**
     * Sentinel ids return -1 before any write. Otherwise the target group is marked modified when
     * logged in, and then the membership row is added.
     */
    public long addContactToGroup(long contactId, long groupId) {
        if (groupId == GROUP_ALL || groupId == GROUP_NOT_IN_ANY) {
            return -1;
        }

        if (App.get().isLogin()) {
        	getGroupAccessor().makeGroupAsModified(groupId);
        }

        return getRelationshipAccessor().addContactToGroup(contactId, groupId);
    }

    public boolean isContactInGroup(long contactId, long groupId) {
    	return getRelationshipAccessor().isContactInGroup(contactId, groupId);
    }

    public boolean delContactFromGroup(long contactId, long groupId) {
		if (App.get().isLogin()) {
			getGroupAccessor().makeGroupAsModified(groupId);
		}

        return getRelationshipAccessor().delContactFromGroup(contactId, groupId);
    }

    /**
     * Runs one membership query per group to find the groups that hold the contact, marking only
     * those when logged in. It then removes all of the contact's membership rows in one call.
     */
    public boolean delContactFromAllGroup(long contactId) {
    	// 标记所有联系人所在的联系人组为"已修改" 
		ArrayList<Group> groups = getGroups();
		for (Group group : groups) {
			if (isContactInGroup(contactId, group.getId())) {
				if (App.get().isLogin()) {
					getGroupAccessor().makeGroupAsModified(group.getId());
				}
			}
		}

        return getRelationshipAccessor().delContactFromAllGroup(contactId);
    }

    public SearchResult queryContactByFilter(SearchFilter filter) {
        return getSearchAccessor().search(filter);
    }

    public int getContactGroupCount(long cardId) {
        return getGroupAccessor().getContactGroupCount(cardId);
    }

    public int getContactCount() {
    	return getContactAccessor().countNotDeleted();
    }

    public int getContactIndex(long cardId) {
    	return getContactAccessor().index(cardId);
    }

	public ArrayList<Contact> getUncommitedContacts(int syncRevision) {
		return getContactAccessor().queryUncommited(syncRevision);
	}

	/**
	 * The returned groups get consecutive revisions starting at revisionNumber + 1.
	 */
	public ArrayList<Group> getUncommitedGroups(int revisionNumber) {
		return getGroupAccessor().queryUncommited(revisionNumber);
	}

	public Tuple<Integer, String> getContactGroups(long id) {
		return getGroupAccessor().getContactGroups(id);
	}

	/**
	 * Indexing uses a static SearchAccessor call rather than the lazily held instance.
	 */
	public void index(Contact contact) {
		SearchAccessor.index(contact);
	}

    public String[] getAllNamePy() {
        return getContactAccessor().getAllNamePy();
    }

    public ArrayList<Contact> getPhoneByPy(String namepy) {
        return getContactAccessor().getPhoneByPy(namepy);
    }

    public List<String> getAllName() {
        return getContactAccessor().getAllName();
    }

    public void updateImageState(String syncId, int imgState) {
        getContactAccessor().updateImageState(syncId, imgState);
    }

    /**
     * Image state 1 selects this list, and state 2 selects the one returned by
     * getUncommitedImages.
     */
    public ArrayList<Contact> getUnupdatedImages() {
        return getContactAccessor().getContactsBasedOnImageState(1);
    }

    public ArrayList<Contact> getUncommitedImages() {
        return getContactAccessor().getContactsBasedOnImageState(2);
    }

    public void deleteAllData() {
    	getContactAccessor().deleteAllData();
    }

    public int getSyncExtraState(Contact contact) {
    	return getContactAccessor().getSyncExtraState(contact);
    }

    public void setSyncExtraState(Contact contact, int state) {
    	getContactAccessor().setSyncExtraState(contact, state);
    }

	public void delAccounts() {
		//清除所有的帐号。
		AccountAccessor.get().delAccounts();
	}

}
