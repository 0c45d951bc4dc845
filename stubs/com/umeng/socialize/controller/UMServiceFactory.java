// Stand-in for the Umeng social SDK's UMServiceFactory (com.umeng.socialize.controller): hands out the
// social service, here the sign-in stand-in com.umeng.socialize.controller.a.c, which refuses sign-in.
package com.umeng.socialize.controller;

import com.umeng.socialize.controller.a.c;

public class UMServiceFactory {
	public static c getUMSocialService(String descriptor, RequestType type) {
		return new c(descriptor, type);
	}
}
