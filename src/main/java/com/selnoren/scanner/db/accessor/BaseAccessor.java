package com.selnoren.scanner.db.accessor;

import android.database.Cursor;
import android.provider.BaseColumns;

public class BaseAccessor {

	public BaseAccessor() {
	}

	protected static int getCursorId(Cursor c) {
		return c.getInt(c.getColumnIndex(BaseColumns._ID));
	}

	/**
	 * Column names are lowercased before lookup, so callers may pass any case. An absent column
	 * gives index -1.
	 */
	protected static long getCursorLong(Cursor c, String col) {
		return c.getLong(c.getColumnIndex(col.toLowerCase()));
	}

	protected static String getCursorString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col.toLowerCase()));
	}

	protected static int getCursorInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col.toLowerCase()));
	}

	protected static void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

}
