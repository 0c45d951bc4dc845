// Stand-in for the Umeng social SDK's UMToken (com.umeng.socialize.bean): a sign-in token for a platform.
package com.umeng.socialize.bean;

public class UMToken {
	public final SHARE_MEDIA media;

	public UMToken(SHARE_MEDIA media) {
		this.media = media;
	}
}
