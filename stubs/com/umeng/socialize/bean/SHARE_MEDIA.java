// Stand-in for the Umeng social SDK's SHARE_MEDIA (com.umeng.socialize.bean): the sign-in platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, DOUBAN, TENCENT
}
