// Stand-in for the Umeng update SDK's UmengDownloadListener (com.umeng.update). result 1 = success.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
