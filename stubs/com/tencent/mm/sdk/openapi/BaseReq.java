// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.openapi): a request between WeChat and the app.
// Types: 2 = send a message to WeChat, 3 = WeChat asks the app for a message, 4 = WeChat shows the app's
// message. toBundle/fromBundle use the extras format written down in WXApiStandIn.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle b) {
		b.putInt(WXApiStandIn.TYPE, getType());
		b.putBoolean(WXApiStandIn.IS_RESP, false);
		b.putString(WXApiStandIn.TRANSACTION, transaction);
	}

	public void fromBundle(Bundle b) {
		transaction = b.getString(WXApiStandIn.TRANSACTION);
	}
}
