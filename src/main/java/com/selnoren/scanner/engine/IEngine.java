/*
 * Declares string constants used as keys for contact fields: name parts, phone kinds, web, email,
 * address, QQ, company, job title, postcode and note. As interface constants they are compile-time
 * values shared by every implementer and user.
 */
package com.selnoren.scanner.engine;

public interface IEngine
{
	// # 一些预定义的值
	public final static String KEY_NAME = "name";
	public final static String KEY_FIRST_NAME = "first_name";
	public final static String KEY_LAST_NAME = "last_name";
	
	public final static String KEY_WORKTEL = "worktel";
	public final static String KEY_HOMETEL = "hometel";
	public final static String KEY_MOBILE = "mobile";
	public final static String KEY_FAX = "fax";

	public final static String KEY_WEB = "web";
	public final static String KEY_EMAIL = "email";
	public final static String KEY_ADDRESS = "address";
	
	public final static String KEY_QQ = "qq";

	public final static String KEY_COMPANY = "company";
	public final static String KEY_JOBTITLE = "jobtitle";
	public final static String KEY_POSTCODE = "postcode";
	public final static String KEY_NOTE = "note";

}
