// Stand-in for the WeChat SDK's ShowMessageFromWX (com.tencent.mm.sdk.openapi): WeChat asks the app to
// show a message the user opened in WeChat (Req). Type 4.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class ShowMessageFromWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			if (message != null) {
				message.toBundle(b);
			}
		}

		@Override
		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			message = WXMediaMessage.fromBundle(b);
		}
	}
}
