/*
 * Content URI for the accounts table, the base for new account row URIs.
 */
package com.selnoren.scanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AccountUris implements BaseColumns {
	public static final Uri ACCOUNTS =
	        Uri.parse("content://" + ContactProvider.AUTHORITY + "/accounts");
}
