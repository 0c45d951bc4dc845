/*
 * Content URIs for contact data rows; CONTACT_DATA is the base that insert appends new row ids to,
 * and the prefix update checks before notifying the contact and search URIs.
 */
package com.selnoren.scanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ContactDataUris extends BaseColumns {
	public static final Uri CONTACT_DATA = Uri
			.parse("content://" + ContactProvider.AUTHORITY + "/contacts_data");
	
	public static final Uri PERSON_ITEM = Uri
	        .parse("content://" + ContactProvider.AUTHORITY + "/contacts_data/person/#");
	
	public static final Uri GROUP_ITEM = Uri
	        .parse("content://" + ContactProvider.AUTHORITY + "/contacts_data/group/#");
	
	public static final Uri NOT_IN_GROUP = Uri
	        .parse("content://" + ContactProvider.AUTHORITY + "/contacts_data/not_in_group");
}
