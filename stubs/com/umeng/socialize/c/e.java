// Stand-in for the Umeng social SDK's obfuscated response class com.umeng.socialize.c.e (the answer
// to a comment fetch), as the first commit's controller.a.ad reads it.
package com.umeng.socialize.c;

import java.util.List;

import com.umeng.socialize.bean.UMComment;

public class e {
	/** status, 200 = success */
	public int n;
	/** the comments fetched */
	public List<UMComment> a;

	public e(int status, List<UMComment> comments) {
		this.n = status;
		this.a = comments;
	}
}
