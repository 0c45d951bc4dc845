// Stand-in for the WeChat SDK's GetMessageFromWX (com.tencent.mm.sdk.openapi): WeChat asks the app for a
// message (Req, read from WeChat's extras), the app answers with it (Resp). Type 3.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {
	public static class Req extends BaseReq {
		public Req() {
		}

		/** Reads the request from WeChat's extras; a null bundle gives an empty request. */
		public Req(Bundle b) {
			if (b != null) {
				fromBundle(b);
			}
		}

		@Override
		public int getType() {
			return 3;
		}
	}

	public static class Resp extends BaseResp {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 3;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			if (message != null) {
				message.toBundle(b);
			}
		}
	}
}
