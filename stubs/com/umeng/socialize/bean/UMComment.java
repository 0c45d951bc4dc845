// Stand-in for the Umeng social SDK's UMComment (com.umeng.socialize.bean): one comment on an entity.
package com.umeng.socialize.bean;

public class UMComment {
	public String text;
}
