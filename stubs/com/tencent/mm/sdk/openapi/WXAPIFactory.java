// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi): makes the handle to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApiStandIn(appId);
	}
}
