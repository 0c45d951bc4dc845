// Stand-in for the Umeng social SDK's obfuscated client com.umeng.socialize.controller.a.b, which talks
// to the social server for the first commit's ac/ad. There is no server and no account is ever signed
// in: every request answers REFUSED, and a comment fetch answers REFUSED with no comments.
package com.umeng.socialize.controller.a;

import java.util.ArrayList;

import android.content.Context;

import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.exception.SocializeException;

class b {
	static final int OK = 200;
	static final int REFUSED = 401;

	/** Signed-in state of this device's user. */
	int d(Context context) {
		return REFUSED;
	}

	/** Comments newer than the given time. */
	com.umeng.socialize.c.e a(Context context, long since) throws SocializeException {
		return new com.umeng.socialize.c.e(REFUSED, new ArrayList<UMComment>());
	}
}
