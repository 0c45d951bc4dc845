/*
 * Holds the string constants used as event names, grouped by screen: main screen actions, camera
 * preview capture and flash modes, card review and card processing steps, and saving a contact. As
 * interface fields they are implicitly public, static and final. Any implementing class, such as
 * Event, or any caller can read them directly.
 */
package com.selnoren.scanner.track;

/**
 * 事件定义
 *
 */

@SuppressWarnings("unused")
public interface IEvent {
	
	static final String EVENT_MAIN_CAPTURE_CARD = "main_capture_card"; 			// 主界面-拍照
	static final String EVENT_MAIN_SETTING = "main_setting";				 		// 主界面-设置
	static final String EVENT_MAIN_HELP = "main_help"; 							// 主界面-帮助
	static final String EVENT_MAIN_SELECT_CARD = "main_select_card";			// 主界面-上传
	static final String EVENT_CARD_APP_UNION_OPEN = "app_union_open";
	
	/**
	 * Unlike the preview constants that follow, this name carries no action suffix.
	 */
	static final String EVENT_PREVIEW = "preview";
	
	static final String EVENT_PREVIEW_MANUAL_CAPTURE = "preview_manual_capture"; 		// 预览界面-拍照
	static final String EVENT_PREVIEW_AUTO_CAPTURE = "preview_auto_capture"; 			// 预览界面-拍照
	
	static final String EVENT_PREVIEW_FALSHLIGHT_CLOSE = "preview_falshlight_close";	// 预览界面-关闭闪光灯
	static final String EVENT_PREVIEW_FALSHLIGHT_OPEN = "preview_falshlight_open"; 		// 预览界面-开启闪光灯
	static final String EVENT_PREVIEW_FALSHLIGHT_AUTO = "preview_falshlight_auto"; 		// 预览界面-自动闪光灯
	static final String EVENT_PREVIEW_FALSHLIGHT_TORCH = "preview_falshlight_torch"; 	// 预览界面-开启闪光灯
	
	/**
	 * Back and save actions on the card review screens, in both its add-items and edit states.
	 */
	static final String EVENT_CARD_AUDIT_ADD_ITEMS_BACK = "card_audit_add_items_back";
	static final String EVENT_CARD_AUDIT_EDIT_BACK = "card_audit_edit_back";
	static final String EVENT_CARD_AUDIT_EDIT_SAVE = "card_audit_edit_save";
	static final String EVENT_CARD_AUDIT_BACK = "card_audit_back";
	static final String EVENT_CARD_AUDIT_SAVE = "card_audit_save";
	
	static final String EVENT_CARD_DEAL_CANCEL = "card_deal_cancel";
	static final String EVENT_CARD_DEAL_HELP = "card_deal_help";
	static final String EVENT_CARD_DEAL_RESELECT = "card_deal_reselect";
	static final String EVENT_CARD_DEAL_SCAN = "card_deal_scan";
	static final String EVENT_CARD_DEAL_RECAPTURE = "card_deal_recapture";
	static final String EVENT_CARD_DEAL_RECOG_SUCCESS = "card_deal_recog_success";
	/**
	 * The value ends in failure while the constant name ends in FAILED, so string comparisons must
	 * use the value.
	 */
	static final String EVENT_CARD_DEAL_RECOG_FAILED = "card_deal_recog_failure";
	
	static final String EVENT_SAVE_CONTACT_ACCOUNT = "save_contact_account";
}
