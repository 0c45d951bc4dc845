/*
 * Reads and writes the groups table and the group links in the relationship table. It mixes
 * ContentResolver calls on GroupUris.GROUPS with raw SQL on the ContactDbHelper database. Groups
 * are matched by row _id, by group_name or by sync_gid, and a sync_state column records pending
 * work: makeGroupAsModified writes 3, makeGroupAsDeleted writes 2, and queryUncommited collects
 * every row above 0. queryUncommited also gives those rows new revision numbers and sorted member
 * sync ids, and updateSyncStateAndRevision writes a given state and version back by sync_gid.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.db.GroupUris;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;
import java.util.Collections;

public class GroupAccessor extends BaseAccessor {
    private static final String TAG = "GroupAccessor";
    private ContentResolver mContentResolver = null;
    private ContactDbHelper mDbHelper = null;

    /**
     * Rejects a null resolver. The database helper comes from the App instance, so App must
     * already exist.
     */
    public GroupAccessor(ContentResolver cr) {
        if (cr == null) {
            throw new IllegalArgumentException();
        }
        mContentResolver = cr;
        this.mDbHelper = ContactDbHelper.get(App.get());
    }

    /**
     * All three lookups go through query, so they return a new, unfilled Group when no row
     * matches.
     */
    public Group queryBySyncgid(String syncgid) {
    	String sql = "select * from groups where sync_gid = ?";
    	// String.valueOf turns a null syncgid into the text "null", which is then bound as the
    	// value.
    	return query(sql, new String[] { String.valueOf(syncgid) });
    }

    public Group queryByName(String groupName) {
    	String sql = "select * from groups where group_name = ?";
    	return query(sql, new String[] { String.valueOf(groupName) });
    }

    public Group queryById(Long id) {
    	String sql = "select * from groups where _id = " + id;
    	return query(sql, null);
    }

	/**
	 * @param sql select groups by sync_gid, _id or group_name
	 * @param selectionArgs values bound to the placeholders in sql, or null
	 */
	private Group query(String sql, String[] selectionArgs) {
		// Reads only the first row, using fixed column positions from select *, so it depends on
		// the column order of the groups table; columns 1, 8, 10 and 11 are not read. If a
		// NumberFormatException occurs, it is logged and the partly filled group is returned.
		Cursor cursor = null;
		Group group = new Group();

		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);

			while (cursor.moveToNext()) {
				// Numeric columns are read as strings and parsed, so a null or non-numeric value
				// raises NumberFormatException, which is caught below.
				group.setId(Long.parseLong(cursor.getString(0)));
				group.setName(cursor.getString(2));
				group.setDescription(cursor.getString(3));
				group.setPwd(cursor.getString(4));
				group.setCreatTime(Long.parseLong(cursor.getString(5)));
				group.setIsVisible(Integer.parseInt(cursor.getString(6)));
				group.setLastModifyTime(Long.parseLong(cursor.getString(7)));
				group.setSyncStatus(Integer.parseInt(cursor.getString(9)));
				group.setSyncGid(cursor.getString(12));
				group.setRevisionNumber(cursor.getInt(13));
				break;
			}
		} catch (NumberFormatException e) {
        	L.e(TAG, "query: " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return group;
	}

    /**
     * Returns -2 if a group with that name already exists. On success it returns the new row id
     * taken from the insert URI, or -1 when that URI cannot be parsed.
     */
    public long createGroup(String name) {
    	long id = -1;

        if (isGroupExisted(name)) {
        	return -2;
        } else {
        	ContentValues cv = new ContentValues();
        	cv.put("group_name", name);
        	cv.put("group_create_date", System.currentTimeMillis());
        	cv.put("is_visible", 1);
        	cv.put("sync_account_id", App.get().getAccountId());

        	Uri newuri = null;
        	newuri = mContentResolver.insert(GroupUris.GROUPS, cv);
        	try {
        		id = ContentUris.parseId(newuri);
        	} catch (Exception ex) {
                L.e(TAG, ex.toString());
        	}
        }

        return id;
    }

    /**
     * Duplicates are detected by sync_gid, not by name, so two groups with the same name but
     * different sync ids can both be created. The sync id is stored with the new row.
     */
    public long createGroup(Group group) {
    	long id = -1;

    	if (isGroupExisted(group)) {
    		return -2;
    	} else {
    		// 新建分组
        	ContentValues cv = new ContentValues();
        	cv.put("group_name", group.getName());
        	cv.put("group_create_date", System.currentTimeMillis());
        	cv.put("is_visible", 1);
        	cv.put("sync_account_id", App.get().getAccountId());
        	cv.put("sync_gid", group.getSyncId());

        	Uri newuri = null;
        	newuri = mContentResolver.insert(GroupUris.GROUPS, cv);
        	id = -1;
        	try {
        		id = ContentUris.parseId(newuri);
        	} catch (Exception ex) {
                L.e(TAG, ex.toString());
        	}
    	}

        return id;
    }

    /**
     * Returns every group ordered by group_name, with only id, name, description and creation time
     * filled; the sync fields keep their defaults. An empty list comes back when the query yields
     * no cursor.
     */
    public ArrayList<Group> getGroups() {
        ArrayList<Group> groups = new ArrayList<Group>();

        Cursor cursor = null;

        try {
        	cursor = mContentResolver.query(
            	GroupUris.GROUPS,
            	null,
            	null,
            	null,
            	"group_name"
            );
        	if (cursor == null) return groups;

            while (cursor.moveToNext() && !cursor.isAfterLast()) {
                Group g = new Group();
                g.setId(cursor.getLong(0));
                g.setName(cursor.getString(cursor
                        .getColumnIndex("group_name")));
                g.setDescription(cursor.getString(cursor
                        .getColumnIndex("group_desc")));
                g.setCreatTime(cursor.getLong(cursor
                        .getColumnIndex("group_create_date")));
                groups.add(g);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }

    /**
     * Returns the _id of the first group with that name, or -1 if there is none.
     */
    public long getGroup(String groupName) {
    	String sql = "select _id from groups where group_name = ?";

        long ret = -1;

        Cursor cs = null;
        try {
            cs = mDbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(groupName) });
            while (cs.moveToNext()) {
                ret = cs.getLong(0);
                break;
            }
        } finally {
            closeCursor(cs);
        }

        return ret;
    }

    public boolean isGroupExisted(String name) {
    	Cursor cursor = mContentResolver.query(
            GroupUris.GROUPS,
    	    new String[] { "group_name" },
    	    "group_name = ?",
    	    new String[] { name },
    	    null
        );

    	boolean existed = false;
        try {
        	if (cursor != null && cursor.getCount() > 0) existed = true;
        } finally {
        	closeCursor(cursor);
        }

        return existed;
    }

    /**
     * The selection is built by concatenating the numeric id rather than binding it.
     */
    public boolean isGroupExisted(long _Id) {
    	Cursor cursor = mContentResolver.query(
            GroupUris.GROUPS,
    	    new String[] { "group_name" },
    	    "_id = " + _Id,
    	    null,
    	    null
        );

        boolean existed = false;
        try {
        	if (cursor != null && cursor.getCount() > 0) existed = true;
        } finally {
        	closeCursor(cursor);
        }

        return existed;
    }

    /**
     * Checks by sync_gid through the raw database, which is the same key that createGroup(Group)
     * stores.
     */
    public boolean isGroupExisted(Group group) {
    	String sql = "select * from groups where sync_gid = ?";

        Cursor cursor = null;

        try {
        	cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(group.getSyncId()) });
            if (cursor != null && cursor.getCount() > 0) return true;
        } finally {
        	closeCursor(cursor);
        }

        return false;
    }

    /**
     * Deletes through the resolver by sync_gid and returns the resolver's row count.
     */
    public int deleteGroup(Group group) {
    	return mContentResolver.delete(
        	GroupUris.GROUPS,
        	"sync_gid = ?", 
            new String[] { String.valueOf(group.getSyncId()) }
        );
    }

    /**
     * Two deletes run in order: first the rows with the group's sync_gid, then any remaining rows
     * with its name. A row matching both is gone after the first delete, so it is counted once.
     * Example: one row found by sync id plus one other row with the same name gives 2.
     */
    public int deleteSyncGroup(Group group) {
    	String sql = "delete from groups where sync_gid = ?";

    	int count = 0;
    	// Rows are removed by sync_gid and then by name, and the removed rows are counted.
    	count += executeUpdateDelete(mDbHelper.getWritableDatabase(), sql, String.valueOf(group.getSyncId()));

    	sql = "delete from groups where group_name = ?";
    	count += executeUpdateDelete(mDbHelper.getWritableDatabase(), sql, String.valueOf(group.getName()));

    	return count;
    }


    public int deleteGroup(long groupId) {
        return mContentResolver.delete(
            GroupUris.GROUPS,
            "_id = ?", 
            new String[] { String.valueOf(groupId) }
        );
    }

    public int deleteGroup(String name) {
        return mContentResolver.delete(
            GroupUris.GROUPS,
            "group_name = ?", 
            new String[] { name }
        );
    }

    /**
     * Returns -2 when any group already uses newName. Otherwise it returns the number of rows
     * updated, which is 0 when no row has that id.
     */
    public long renameGroup(long groupId, String newName) {
        if (isGroupExisted(newName)) {
        	return -2; 
        } else {
            ContentValues cv = new ContentValues(1);
            cv.put("group_name", newName);

            return mContentResolver.update(
            	GroupUris.GROUPS, 
            	cv,
                "_id = ?",
                new String[] { String.valueOf(groupId) }
            );
        }
    }

    public long renameGroup(String groupName, String newName) {
        if (isGroupExisted(newName)) {
        	return -2; 
        } else {
            ContentValues cv = new ContentValues(1);
            cv.put("group_name", newName);
 
            return mContentResolver.update(
            	GroupUris.GROUPS, 
            	cv,
                "group_name = ?", 
                new String[] { groupName }
            );
        }
    }

    /**
     * Returns true when the row's sync_state is 1, and also when no row has that id. Returns false
     * when the state is null or any other value.
     */
    private boolean checkGroupAddState(Long id) {
    	String sql = "select sync_state from groups where _id = '" + id + "'";

    	Cursor cursor = null;

    	try {
    		cursor = mDbHelper.getReadableDatabase().rawQuery(sql, null);

        	while (cursor.moveToNext()) {
        		return "1".equals(cursor.getString(0));
        	}
    	} finally {
        	if (cursor != null) cursor.close();
    	}

    	return true;
    }

    private boolean checkGroupAddState(String groupName) {
    	String sql = "select sync_state from groups where group_name = ?";

    	Cursor cursor = null;

     	try {
     		cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(groupName) });

			while (cursor.moveToNext()) {
				return "1".equals(cursor.getString(0));
			}
		} finally {
			closeCursor(cursor);
		}

		return true;
    }

    /** 将分组设置为“需要修改”*/
    public int makeGroupAsModified(Long id) {
    	// Groups in sync_state 1, and ids with no row, are left unchanged and 0 is returned. Any
    	// other group is set to state 3 and the update count is returned; for example, a group in
    	// state 0 or state 2 becomes 3.
    	if (checkGroupAddState(id)) return 0;

    	String sql = "update groups set sync_state = 3 where _id = '" + id + "'";

    	return executeUpdateDelete(mDbHelper.getWritableDatabase(), sql);
    }

    /** 将分组设置为“需要修改”*/
	public int makeGroupAsModified(String groupName) {
		// Same rule, but keyed by name: the state of the first matching row decides, and then
		// every row with that name is set to 3.
		if (checkGroupAddState(groupName)) return 0;

		String sql = "update groups set sync_state = 3 where group_name = ?";

		return executeUpdateDelete(mDbHelper.getWritableDatabase(), sql, String.valueOf(groupName));
	}

    /**
     * 获得包含指定联系人的联系人组的数目
     * @param contactId 联系人ID
     * @return 包含指定联系人的联系人组的数目
     */
    public int getContactGroupCount(long contactId) {
    	// Returns 0 when there is no cursor or no result row. Otherwise it returns the number of
    	// membership rows for the contact.
    	Cursor cursor = null;
    	try {
    		String sql = "select count(group_id) from relationship where contact_id = " + contactId;
    		cursor = mDbHelper.getReadableDatabase().rawQuery(sql, null);
    		if (cursor == null) return 0;

    		if (!cursor.moveToFirst()) return 0;

    		return cursor.getInt(0);
    	} finally {
    		closeCursor(cursor);
    	}
    }

	public int makeGroupAsDeleted(String syncGid) {
		// State 2 marks the group deleted.
		String sql = "update groups set sync_state = 2 where sync_gid = ?";

		return executeUpdateDelete(mDbHelper.getWritableDatabase(), sql, String.valueOf(syncGid));
	}

	/**
	 * Returns parallel arrays: Items1 holds group ids and Items2 holds the names at the same
	 * positions. Both are empty when the contact is in no group, and the result is null only when
	 * the query yields no cursor.
	 */
	public Tuple<Integer, String> getContactGroups(long id) {
		Cursor cursor = null;
		try {
			String sql = "select _id ,group_name from groups where _id in (" 
					   + "select group_id from relationship where contact_id = " + id 
					   + ");";

			cursor = mDbHelper.getReadableDatabase().rawQuery(sql, null);
			if (cursor == null) return null;

			ArrayList<Integer> id_each = new ArrayList<Integer>();
			ArrayList<String> name_each = new ArrayList<String>();

			while (cursor.moveToNext()) {
				id_each.add(cursor.getInt(0));
				name_each.add(cursor.getString(1));
			}

			Tuple<Integer, String> tuple = new Tuple<Integer, String>();
			tuple.Items1 = id_each.toArray(new Integer[id_each.size()]);
			tuple.Items2 = name_each.toArray(new String[name_each.size()]);

			return tuple;
		} finally {
			closeCursor(cursor);
		}
	}


	/**
	 * Each group with sync_state above 0 is reloaded by id, numbered by pre-incrementing
	 * revisionNumber, and given its sorted member sync ids. Example: with revisionNumber 10 and
	 * three pending groups, the groups get revisions 11, 12 and 13 in cursor order.
	 */
	public ArrayList<Group> queryUncommited(int revisionNumber) {
		ArrayList<Group> ret = new ArrayList<Group>();

		Cursor cursor = null;

		String sql = "select _id from groups where sync_state > 0";

		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(sql, null);
			if (cursor == null) return ret;

			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);

				Group group = queryById(id);
				group.setRevisionNumber(++revisionNumber);
				group.setContacts(getContactsInGroup(group));

				ret.add(group);
			}

			return ret;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * 根据联系人组ID，查询组内联系人的sync_id，并排序
	 * @param group 联系人组
	 * @return 指定联系人组内的联系人sync_id（已排序）
	 */
	public String[] getContactsInGroup(Group group) {
		// Joins relationship to contacts to turn member row ids into sync_cid values. Returns
		// null, not an empty array, when the group has no members, and otherwise returns the
		// values sorted in natural String order.
		Cursor cursor = null;

		String sql = "select sync_cid from relationship " +
					 "r inner join contacts c on r.contact_id = c._id " +
					 "where r.group_id = " + group.getId();

		ArrayList<String> syncCids = new ArrayList<String>();

		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(sql, null);
			if (cursor == null) return null;

			while (cursor.moveToNext()) {
				syncCids.add(cursor.getString(0));
			}
		} finally {
			closeCursor(cursor);
		}

		if (ArrayUtils.isEmpty(syncCids)) return null;

		Collections.sort(syncCids);

		return syncCids.toArray(new String[syncCids.size()]);
	}

	public void updateSyncStateAndRevision(Group g) {

		// Writes the group's current state and revision into every row that has its sync_gid.
		String sql = "update groups set sync_state = " + g.getSyncStatus() +
				     " ,sync_version="+ g.getRevisionNumber() +
				     " where sync_gid=?";

		// execSQL runs at once. A null sync id is bound as the
		// text "null".
		mDbHelper.getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(g.getSyncId()) });
	}

}
