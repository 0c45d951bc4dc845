// Stand-in for the Umeng social SDK's obfuscated social service com.umeng.socialize.controller.a.c.
// A sign-in stand-in that refuses: login, user info and comment fetches run through the first commit's
// ab, ac and ad (on the client b) and all answer b.REFUSED; the user handed back has no profile.
package com.umeng.socialize.controller.a;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.bean.UMToken;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class c {
	static String c_4 = "SocializeController";

	final SocializeEntity a_3;
	private final b client = new b();

	public c(String descriptor, RequestType type) {
		a_3 = new SocializeEntity(descriptor, type);
	}

	public void login(Context context, SHARE_MEDIA media, SocializeListeners.SocializeClientListener listener) {
		new ab(this, listener, context, new UMToken(media)).execute();
	}

	public void getUserInfo(Context context, final SocializeListeners.FetchUserListener listener) {
		new ac(this, new SocializeListeners.SocializeClientListener() {
			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onComplete(int status, SocializeEntity entity) {
				SocializeUser user = new SocializeUser();
				user.loginAccount = new SnsAccount(null);
				listener.onComplete(status, user);
			}
		}, client, context).execute();
	}

	public void getComments(Context context, SocializeListeners.FetchCommetsListener listener, long since) {
		new ad(this, listener, client, context, since).execute();
	}

	/** Sign-in with a platform token: refused. */
	int a(Context context, UMToken token) {
		Log.i(c_4, "sign-in with " + token.media + " refused");
		return b.REFUSED;
	}

	/** Reports a failed request. */
	static void access$3000(c controller, String message, int status) {
		Log.w(c_4, "request failed: " + status + (message != null ? " " + message : ""));
	}
}
