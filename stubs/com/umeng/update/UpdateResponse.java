// Stand-in for the Umeng update SDK's UpdateResponse (com.umeng.update): the answer of an update check.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public String version;
	public String updateLog;
	public String path;
}
