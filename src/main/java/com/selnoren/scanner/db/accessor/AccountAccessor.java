/*
 * Keeps the single "accounts" table in the app's contact database, one row per signed-in user,
 * keyed by account_name equal to App's user email. Each row holds a data revision and a group
 * revision counter; the getters return 0 when no row matches. login inserts the row, stamps every
 * contact and group with its row id, and stores that id in preferences. logout clears login
 * preferences, deletes the row and, if the app asks, every contact.
 */
package com.selnoren.scanner.db.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.util.Common;

public final class AccountAccessor extends BaseAccessor
{
	private static AccountAccessor thiz;
	private final static String TABLE_NAME = "accounts";

	private ContactDbHelper mDbHelper = null;

	/**
	 * Synchronized lazy singleton. The database helper is taken from App once, in the private
	 * constructor.
	 */
	public static synchronized AccountAccessor get()
	{
		if (thiz == null)
		{
			thiz = new AccountAccessor();
		}
		return thiz;
	}

	private AccountAccessor()
	{
		mDbHelper = ContactDbHelper.get(App.get());
	}

	public int getContactRevision()
	{
		String sql = "select data_revision from " + TABLE_NAME + " where account_name = ?";
		Cursor c = null;
		int revision = 0;
		try
		{
			// String.valueOf turns a null email into the text "null", so the query still runs and
			// normally finds no row.
			c = mDbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(App.get().getUserEmail()) });
			if (c != null && c.moveToFirst())
			{
				revision = c.getInt(0);
			}
		} finally
		{
			closeCursor(c);
		}
		return revision;
	}

	public boolean setContactRevision(int dataRevision)
	{
		ContentValues cv = new ContentValues();
		cv.put("data_revision", dataRevision);
		// Returns false when no row exists for the current email, for example before login has
		// inserted one.
		return mDbHelper.getWritableDatabase().update(TABLE_NAME, cv, " account_name = ? ", new String[] { App.get().getUserEmail() }) > 0;
	}

	public int getGroupRevision()
	{
		String sql = "select group_revision from " + TABLE_NAME + " where account_name = ?";
		Cursor c = null;
		int revision = 0;
		try
		{
			c = mDbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(App.get().getUserEmail()) });
			if (c != null && c.moveToFirst())
			{
				revision = c.getInt(0);
			}
		} finally
		{
			closeCursor(c);
		}
		return revision;
	}
	
	/**
	 * Deletes every account row, whatever the current user.
	 */
	public void delAccounts() {
		String sql ="delete from " + TABLE_NAME; 
		mDbHelper.getWritableDatabase().execSQL(sql);
	}

	public boolean setGroupRevision(int dataRevision)
	{
		Cursor c = null;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("group_revision", dataRevision);
			return mDbHelper.getWritableDatabase().update(TABLE_NAME, cv, " account_name = ? ", new String[] { App.get().getUserEmail() }) > 0;
		} finally
		{
			closeCursor(c);
		}
	}

	public boolean login()
	{

		if (!TextUtils.isEmpty(App.get().getUserEmail()))
		{
			Cursor c = null;
			try
			{
				ContentValues cv = new ContentValues();
				cv.put("account_name", App.get().getUserEmail());
				cv.put("data_revision", 0);
				cv.put("group_revision", 0);
				// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
				// a successful login.
				long rowId = mDbHelper.getWritableDatabase().insert(TABLE_NAME, null, cv);
				if (rowId > 0)
				{

					// Neither update has a where clause, so every contact and group row is moved
					// to the new account and marked with sync_state 1.
					String sqlc = "update contacts set sync_account_id = " + rowId + ",sync_state=1;";
					mDbHelper.getWritableDatabase().execSQL(sqlc);

					String sqlg = "update groups set sync_account_id = " + rowId + ",sync_state=1;";
					mDbHelper.getWritableDatabase().execSQL(sqlg);
					SharedPreferences pref = App.get().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
					// commit() writes the preference synchronously before login returns true.
					pref.edit().putLong("Account_ID", rowId).commit();
				} else
				{
					return false;
				}
			} finally
			{
				closeCursor(c);
			}

			return true;
		}

		return false;
	}

	public void logout()
	{
		Common.editPreference("login_state", "login_state_out");
		Common.editPreference("last_email", App.get().getUserEmail());
		Common.editPreference("login_pay_state", -1);
		App.get().reCheck();
		// The preference changes above always happen. The row delete and data wipe run only when
		// an email is set.
		if (!TextUtils.isEmpty(App.get().getUserEmail()))
		{
			mDbHelper.getWritableDatabase().delete(TABLE_NAME, " account_name = ? ", new String[] { App.get().getUserEmail() });
			if (App.get().cleanDataWhenLogout())
			{
				Common.removePreference("Account_ID");
				Common.removePreference("login_status");
				Common.removePreference("com.selnoren.scanner.activate_code");
				Common.removePreference("login_state");

				// Clears the whole contacts table, not just this account's rows; groups are kept.
				mDbHelper.getWritableDatabase().delete("contacts", null, null);
			}
		}
	}
}
