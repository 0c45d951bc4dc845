// Stand-in for the WeChat SDK's WXAppExtendObject (com.tencent.mm.sdk.openapi): app data in a message.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
	public String filePath;
	public byte[] fileData;
}
