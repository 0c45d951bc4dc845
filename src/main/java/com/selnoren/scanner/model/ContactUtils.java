/*
 * Null-tolerant checks that report whether a contact data entity holds any usable text, plus a
 * helper that turns a postal entity into one address string. Each check treats a null entity as
 * empty, so callers can pass entries that may be missing. getAddress runs isStructuredPostalEmpty
 * before it reads any field.
 */
package com.selnoren.scanner.model;

import android.text.TextUtils;

import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Im;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Note;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Website;

public final class ContactUtils {

	private ContactUtils() {
	}

	public static final boolean isPhoneEmpty(Phone phone) {
		return phone == null || TextUtils.isEmpty(phone.getNumber());
	}

	public static final boolean isEmailEmpty(Email email) {
		return email == null || TextUtils.isEmpty(email.getAddress());
	}

	public static final boolean isWebsiteEmpty(Website website) {
		return website == null || TextUtils.isEmpty(website.getUrl());
	}

	/**
	 * Because && binds tighter than ||, this reads as null or (no company and no title), so an
	 * entry with only a title counts as non-empty.
	 */
	public static final boolean isOrganizationEmpty(Organization org) {
		return org == null || TextUtils.isEmpty(org.getCompany())
				&& TextUtils.isEmpty(org.getTitle());
	}

	public static final boolean isNoteEmpty(Note note) {
		return note == null || TextUtils.isEmpty(note.getNote());
	}

	/**
	 * Empty only when all five fields are empty, so a postcode alone makes the entry non-empty.
	 */
	public static final boolean isStructuredPostalEmpty(StructuredPostal postal) {
		return postal == null || TextUtils.isEmpty(postal.getCity())
				&& TextUtils.isEmpty(postal.getStreet())
				&& TextUtils.isEmpty(postal.getRegion())
				&& TextUtils.isEmpty(postal.getFomattedAddress())
				&& TextUtils.isEmpty(postal.getPostcode());
	}

	/**
	 * Only the custom protocol is checked, so an Im entry without one counts as empty whatever
	 * else it holds.
	 */
	public static final boolean isImEmpty(Im im) {
		return im == null || TextUtils.isEmpty(im.getCustomProtocal());
	}
	
	/**
	 * Returns null for a null or empty entry. A non-empty formatted address wins. Otherwise city,
	 * region and street are joined in that order with no separator, so city "A" and street "B"
	 * give "AB". An entry holding only a postcode passes the emptiness check but yields an empty
	 * string, not null.
	 */
	public static final String getAddress(StructuredPostal postal){
		String address = null; 
		if(!isStructuredPostalEmpty(postal)){
			if(!TextUtils.isEmpty(postal.getFomattedAddress())){
				address = postal.getFomattedAddress();
			}else{
				StringBuilder builder = new StringBuilder();
				if(!TextUtils.isEmpty(postal.getCity())){
					builder.append(postal.getCity());
				}
				if(!TextUtils.isEmpty(postal.getRegion())){
					builder.append(postal.getRegion());
				}
				if(!TextUtils.isEmpty(postal.getStreet())){
					builder.append(postal.getStreet());
				}
				address = builder.toString();
			}
		}
		return address;
	}
}
