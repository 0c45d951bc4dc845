// Stand-in for the Umeng update SDK's UmengUpdateListener (com.umeng.update).
// status: 0 = newer version, 1 = none, 2 = no Wi-Fi, 3 = time out.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int status, UpdateResponse response);
}
