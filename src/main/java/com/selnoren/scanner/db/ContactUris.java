/*
 * Content URIs for the provider's contact ("cards") routes; CONTACTS is also the base that insert
 * appends new contact ids to and the URI notified after contact changes.
 */
package com.selnoren.scanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ContactUris implements BaseColumns {
	public static final Uri CONTACTS = Uri
			.parse("content://" + ContactProvider.AUTHORITY + "/cards");

	public static final Uri CARDS_SYNC = Uri.parse("content://"
	        + ContactProvider.AUTHORITY + "/cards/sync");
	
	/**
	 * Callers append a group id to reach the cards/group/# route.
	 */
	public static final Uri CARDS_GROUP = Uri.parse("content://"
			+ ContactProvider.AUTHORITY+"/cards/group");
	public static final Uri CARD_NOT_IN_GROUP = Uri.parse("content://"
			+ ContactProvider.AUTHORITY+"/cards/not_in_group");
	public static final Uri CARD_OUTSIDE_GROUP = Uri.parse("content://"
			+ ContactProvider.AUTHORITY+"/cards/outside_group/#");

}
