/*
 * Holds static helpers for accessors that read cursor columns by name and run SQL. Column names
 * are lowercased before lookup, so callers may pass any case. getColumnIndex gives -1 for an
 * unknown column. Cursors and statements are closed here, even when a call fails.
 */
package com.selnoren.scanner.db.accessor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

public class BaseAccessor {

	public BaseAccessor() {
	}

	protected static int getCursorId(Cursor c) {
		return c.getInt(c.getColumnIndex(BaseColumns._ID));
	}

	protected static long getCursorLong(Cursor c, String col) {
		return c.getLong(c.getColumnIndex(col.toLowerCase()));
	}

	protected static String getCursorString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col.toLowerCase()));
	}

	protected static int getCursorInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col.toLowerCase()));
	}

	/**
	 * Runs an UPDATE or DELETE statement with its arguments bound as text and returns the number
	 * of rows it changed.
	 */
	protected static int executeUpdateDelete(SQLiteDatabase db, String sql, String... args) {
		SQLiteStatement statement = db.compileStatement(sql);
		try {
			// Every argument is bound as text, so numeric values must be passed as strings.
			statement.bindAllArgsAsStrings(args);
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	/**
	 * Accepts a null or already-closed cursor, so finally blocks can call it unconditionally.
	 */
	protected static void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

}
