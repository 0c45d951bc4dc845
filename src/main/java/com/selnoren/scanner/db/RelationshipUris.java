/*
 * Content URI for group membership rows, also notified after each membership insert.
 */
package com.selnoren.scanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RelationshipUris implements BaseColumns{
	public static final Uri RELATIONSHIP = Uri.parse("content://"
			+ ContactProvider.AUTHORITY + "/relationship");
}
