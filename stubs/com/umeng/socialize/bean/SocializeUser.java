// Stand-in for the Umeng social SDK's SocializeUser (com.umeng.socialize.bean): the signed-in user.
package com.umeng.socialize.bean;

public class SocializeUser {
	public SnsAccount loginAccount;
}
