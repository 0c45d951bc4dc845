// Stand-in for the Umeng social SDK's SnsAccount (com.umeng.socialize.bean): an account on a platform.
package com.umeng.socialize.bean;

public class SnsAccount {
	private final String profileUrl;

	public SnsAccount(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getProfileUrl() {
		return profileUrl;
	}
}
