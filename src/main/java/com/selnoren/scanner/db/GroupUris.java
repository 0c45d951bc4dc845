/*
 * Content URIs for groups; the sync URI skips the sync_state filter that the plain groups list
 * applies.
 */
package com.selnoren.scanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GroupUris implements BaseColumns {
	public static final Uri GROUPS = Uri.parse("content://"
			+ ContactProvider.AUTHORITY + "/groups");

	public final static Uri GROUP_SYNC = Uri.parse("content://"
			+ ContactProvider.AUTHORITY + "/groups/sync");
}
