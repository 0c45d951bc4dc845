/*
 * Holds the app's shared preference keys, integer codes and storage paths as static final fields,
 * and has no behavior of its own. Fields set from a string or int literal are compile-time
 * constants, and the compiler copies them into callers. SDCARD, every path built from it and
 * RECOG_DATA_PATH are instead computed once, when the class initializes. The first read of one of
 * those therefore triggers the Environment and App calls. The storage paths chain together: each
 * folder extends SELNOREN_ROOT_DIR, which extends SDCARD.
 */
package com.selnoren.scanner;

import android.os.Environment;

public class Constants {

	public static final String ACCOUNT_ID = "Account_ID";
	/**
	 * Four distinct codes, 0 to 3; any switch or comparison on them depends on the values staying
	 * unique.
	 */
	public static final int ORIGIN_STATE = 0;
	public static final int ADD_STATE = 1;
	public static final int DELETE_STATE = 2;
	public static final int MODIFY_STATE = 3;
	public static final String WX_ID = "YOUR_WX_APP_ID";
	public static final String WX_TEST_ID = "YOUR_WX_TEST_APP_ID";
	public static final String ENTER_KOK_FIRSTTIME = "enter_kok_firsttime";
	public static final String PRESS_SHARE_FIRSTTIME = "press_share_firsttime";
	public static final String UPDATE_TO_6_FIRSTTIME = "update_db_to_6";
	public static final String CONTACT_PERSON_DRAG_FIRSTTIME = "contact_person_drag_firsttime";
	public static final String CONTACT_PERSON_DOUBLE_CLICK_FIRSTTIME = "contact_person_double_click_firsttime";
	public static final String MAIN_ACTIVITY_FIRSTTIME = "main_activity_firsttime";
	public static final String PREVIEW_ACTIVITY_FIRSTTIME = "preview_activity_firsttime";
	public static final String MY_CARD = "mycard";
	public static final String EMAIL_HISTORY = "email_history";

	public static final String USC_KEY = "YOUR_USC_KEY";
	public static final int PORTRAIT_EDGE = 100;
	public static final int IMG_QUALITY = 100;
	/**
	 * 960 by 576 keeps a 5:3 width-to-height ratio (960 / 576 = 1.666...), so changing one side
	 * alone changes that ratio.
	 */
	public static final int ENHANCED_PIC_WIDTH = 960;
	public static final int ENHANCED_PIC_HEIGHT = 576;
	/**
	 * Resolved once, at class initialization, from Environment; a later change of storage location
	 * does not reach this field or any path derived from it.
	 */
	public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String FROM_WX_FIRSTTIME = "from_wx_firsttime";
	public static final String SELNOREN_ROOT_DIR = SDCARD + "/RYScanner";
	/**
	 * Differs from SELNOREN_ROOT_DIR only in its last segment, so the two name separate folders
	 * under SDCARD.
	 */
	public static final String WRONG_ROOT_DIR = SDCARD + "/RYCanner";
	/**
	 * Each folder constant from here on ends with a slash, so a file name can be appended
	 * directly: LOG_DIR + "a.txt" gives SDCARD + "/RYScanner/log/a.txt". The root has no trailing
	 * slash, which is why each suffix starts with one.
	 */
	public static final String LOG_DIR = SELNOREN_ROOT_DIR + "/log/";
	public static final String ECARD_PIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/pic/ecard/";
	public static final String PIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/pic/";
	public static final String WX_PIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/pic/wx/";
	public static final String REFPIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/media/pic/ref/";
	public static final String HEADPIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/media/pic/head/";
	public static final String FRONTPIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/media/pic/front/";
	public static final String BACKPIC_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/media/pic/back/";
	public static final String VCF_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/vcf/";
	public static final String CSV_PATH_IN_SDCARD = SELNOREN_ROOT_DIR + "/excel/";
	/**
	 * Unlike the entries above, this is a bare relative name with no root prefix, so a caller has
	 * to join it to a directory itself.
	 */
	public static final String PIC_TEMP_PATH_IN_SDCARD = ".temp_pic";
	public static final String NAME_SP = "my_preference";
	public static final String PREFERENCE_NAME = "selnoren_setting";
	public static final String PREF_KEY_FIRSTTIME = "firsttime";
	/**
	 * Reading this field, or any other non-literal one, runs class initialization, which calls
	 * App.get().getFilesDir(). If that call throws, initialization fails with
	 * ExceptionInInitializerError and the class stays unusable for the rest of the process.
	 */
	public static final String RECOG_DATA_PATH = App.get().getFilesDir().getAbsolutePath() + "/data.db";
	public static final String EMPTY_TEXT = "com_selnoren_scanner_null_text";
	/**
	 * These long, distinctive separators make an accidental match with ordinary contact text
	 * unlikely. SEPERATOR_ACCOUNT_ACCOUNT also ends in a newline, which is part of the separator.
	 */
	public static final String SEPERATOR_ACCOUNT_GROUP = "selnoren_seperate_account&group";
	public static final String SEPERATOR_ACCOUNT_APP_NAME = "selnoren_seperate_account_app&name";
	/**
	 * A single pipe is a regex metacharacter. Passed unquoted to String.split, it splits between
	 * every character, so it must go through Pattern.quote or be escaped.
	 */
	public static final String SEPARATOR_SEARCH = "|";
	public static final String SEPERATOR_GROUP_GROUP = "selnoren_seperate_group&group";
	public static final String SEPERATOR_GROUP_NAME_ID = "selnoren_seperate_group_name&id";
	public static final String SEPERATOR_ACCOUNT_ACCOUNT = "selnoren_seperate_account&account\n";
	public static final String NEEDCOMPILE = "bNeedCompile";
	public static final String USED_INFO = "usedinfo";
	public static final String NOT_SYNC = "not_sync";

	public static final String KEY_OPEN_TTS = "open_tts";
	public static final String TTS_NUM_ONLY = "tts_num_only";
	public static final String KEY_EMAIL_TYPES = "selnoren_email_types";
	public static final String KEY_PHOTOGRAPH = "selnoren_photograph";
	public static final String KEY_IM_TYPES = "selnoren_im_types";
	public static final String KEY_PHONE_TYPES = "selnoren_phone_types";
	public static final String KEY_WEBSITE_TYPES = "selnoren_website_types";
	public static final String KEY_ADDRESS_TYPES = "selnoren_address_types";
	public static final String KEY_ORG_TYPES = "selnoren_org_types";
	public static final String KEY_POSITION_TYPES = "selnoren_position_types";
	public static final String KEY_PULLTOCAPTURE = "selnoren_pulltocapture";
	public static final String KEY_SAVE_PIC = "selnoren_save_pic";
	public static final String KEY_ACTIVATE_RESULT = "com.selnoren.scanner.activate_code";
	public static final String KEY_ACCOUNTS = "com.selnoren.scanner.account_name";
	public static final String KEY_LAST_CHECK_TIME = "last_check_time";
	public static final String LAST_SYNC_TIME = "last_sync_time";
	public static final String SELECTED_LOCAL_ACCOUNTS = "selected_local_accounts";
	public static final String KEY_KOK_GROUPS = "com.selnoren.scanner.kok_groups";
	public static final String KEY_WRONG_DIR_CHANGED = "wrong_dir_changed";

	public static final String CONTACT_REVISION = "contact_revision";
	public static final String GROUP_REVISIION = "group_revision";
	public static final String LOGIN_ACCOUNT_NAME = "login_account_name";
	public static final String LOGIN_UUID = "login_uuid";
	public static final String LOGIN_TOKEN = "login_token";
	public static final String LOGIN_PAY_STATE = "login_pay_state";
	public static final String LOGIN_STATE = "login_state";
	public static final String LOGIN_STATE_IN = "login_state_in";
	public static final String LOGIN_STATE_OUT = "login_state_out";
	public static final String LOGIN_STATUS = "login_status";
	public static final String SYNC_STATE = "sync_state";
	public static final String DO_SYNC = "do_sync";
	public static final String KEY_SEARCH_FILTER_GROUP_ID = "search_filter_group_id";
	public static final String KEY_SEARCH_FILTER_ORDER_TYPE = "search_filter_order_type";
	public static final String FLAG = "flag";
	public static final String LAST_EMAIL = "last_email";

	/**
	 * Lookups use the string values, not the constant names: CONTACT_FIEID_REGION maps to
	 * "fieldProvince" and CONTACT_FIEID_CITY to "fieldCITY", with that casing. Renaming a constant
	 * is harmless, but editing a value changes the key.
	 */
	public static final String CONTACT_FIEID_NAME = "fieldName";
	public static final String CONTACT_FIEID_STREET = "fieldStreet";
	public static final String CONTACT_FIEID_JOBTITLE = "fieldJobtitle";
	public static final String CONTACT_FIEID_COMPANY = "fieldCompany";
	public static final String CONTACT_FIEID_POSTCODE = "fieldPostcode";
	public static final String CONTACT_FIEID_REGION = "fieldProvince";
	public static final String CONTACT_FIEID_CITY = "fieldCITY";
	public static final String CONTACT_FIEID_TYPE = "fieldType";
	public static final String FLASH_MODE = "flash_mode";
	public static final String DISPLAY_MY_ECARD = "display_my_ecard";

}
