// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.openapi): an answer to a request
// (errCode 0 = OK). Types as in BaseReq.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
	public int errCode;
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle b) {
		b.putInt(WXApiStandIn.TYPE, getType());
		b.putBoolean(WXApiStandIn.IS_RESP, true);
		b.putString(WXApiStandIn.TRANSACTION, transaction);
		b.putInt(WXApiStandIn.ERR_CODE, errCode);
	}

	public void fromBundle(Bundle b) {
		transaction = b.getString(WXApiStandIn.TRANSACTION);
		errCode = b.getInt(WXApiStandIn.ERR_CODE);
	}
}
