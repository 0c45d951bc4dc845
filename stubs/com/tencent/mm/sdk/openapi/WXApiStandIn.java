// Stand-in for the WeChat app behind the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi). WeChat is
// another app; here it counts as installed and supported. What the app sends (sendReq/sendResp) is
// recorded, not delivered: the last request and the last answer are kept (lastReq(), lastResp()).
//
// What WeChat sends to the app arrives as the extras of the intent that starts the app's
// wxapi.WXEntryActivity; handleIntent reads them (BaseReq/BaseResp.toBundle write them):
//   wx_type         int      2 send message to WeChat, 3 WeChat asks for a message, 4 WeChat shows a message
//   wx_is_resp      boolean  true for an answer (type 2 only), else a request
//   wx_transaction  String   pairs a request with its answer
//   wx_err_code     int      answers only, 0 = OK
//   message (types 2, 4 requests; answers to 3):
//   wx_title, wx_description String; wx_thumb byte[];
//   app data: wx_ext_info String, wx_file_path String, wx_file_data byte[]; or a picture: wx_image_data byte[]
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXApiStandIn implements IWXAPI {
	static final String TYPE = "wx_type";
	static final String IS_RESP = "wx_is_resp";
	static final String TRANSACTION = "wx_transaction";
	static final String ERR_CODE = "wx_err_code";
	static final String TITLE = "wx_title";
	static final String DESCRIPTION = "wx_description";
	static final String THUMB = "wx_thumb";
	static final String EXT_INFO = "wx_ext_info";
	static final String FILE_PATH = "wx_file_path";
	static final String FILE_DATA = "wx_file_data";
	static final String IMAGE_DATA = "wx_image_data";

	private static BaseReq lastReq;
	private static BaseResp lastResp;

	private String appId;

	WXApiStandIn(String appId) {
		this.appId = appId;
	}

	/** The last request the app sent to WeChat, or null. */
	public static synchronized BaseReq lastReq() {
		return lastReq;
	}

	/** The last answer the app sent to WeChat, or null. */
	public static synchronized BaseResp lastResp() {
		return lastResp;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		synchronized (WXApiStandIn.class) {
			lastReq = req;
		}
		Log.i("WXApi", appId + " sends request type " + req.getType() + " " + req.transaction);
		return true;
	}

	@Override
	public boolean sendResp(BaseResp resp) {
		synchronized (WXApiStandIn.class) {
			lastResp = resp;
		}
		Log.i("WXApi", appId + " sends answer type " + resp.getType() + " " + resp.transaction);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle b = intent == null ? null : intent.getExtras();
		if (b == null || !b.containsKey(TYPE)) {
			return false;
		}
		int type = b.getInt(TYPE);
		if (b.getBoolean(IS_RESP)) {
			if (type != 2) {
				return false;
			}
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.fromBundle(b);
			handler.onResp(resp);
			return true;
		}
		BaseReq req;
		switch (type) {
		case 3:
			req = new GetMessageFromWX.Req(b);
			break;
		case 4:
			req = new ShowMessageFromWX.Req();
			req.fromBundle(b);
			break;
		default:
			return false;
		}
		handler.onReq(req);
		return true;
	}
}
