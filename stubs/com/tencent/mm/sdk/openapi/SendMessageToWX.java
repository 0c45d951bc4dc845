// Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi): the app sends a message
// to WeChat (Req), WeChat answers (Resp). Type 2.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 2;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			if (message != null) {
				message.toBundle(b);
			}
		}
	}

	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return 2;
		}
	}
}
