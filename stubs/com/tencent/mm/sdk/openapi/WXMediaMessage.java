// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi): a message with a media object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {
	/** The media a message carries (WXAppExtendObject, WXImageObject). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	void toBundle(Bundle b) {
		b.putString(WXApiStandIn.TITLE, title);
		b.putString(WXApiStandIn.DESCRIPTION, description);
		b.putByteArray(WXApiStandIn.THUMB, thumbData);
		if (mediaObject instanceof WXAppExtendObject) {
			WXAppExtendObject o = (WXAppExtendObject) mediaObject;
			b.putString(WXApiStandIn.EXT_INFO, o.extInfo);
			b.putString(WXApiStandIn.FILE_PATH, o.filePath);
			b.putByteArray(WXApiStandIn.FILE_DATA, o.fileData);
		} else if (mediaObject instanceof WXImageObject) {
			b.putByteArray(WXApiStandIn.IMAGE_DATA, ((WXImageObject) mediaObject).imageData);
		}
	}

	static WXMediaMessage fromBundle(Bundle b) {
		WXMediaMessage m = new WXMediaMessage();
		m.title = b.getString(WXApiStandIn.TITLE);
		m.description = b.getString(WXApiStandIn.DESCRIPTION);
		m.thumbData = b.getByteArray(WXApiStandIn.THUMB);
		if (b.containsKey(WXApiStandIn.IMAGE_DATA)) {
			WXImageObject o = new WXImageObject();
			o.imageData = b.getByteArray(WXApiStandIn.IMAGE_DATA);
			m.mediaObject = o;
		} else {
			WXAppExtendObject o = new WXAppExtendObject();
			o.extInfo = b.getString(WXApiStandIn.EXT_INFO);
			o.filePath = b.getString(WXApiStandIn.FILE_PATH);
			o.fileData = b.getByteArray(WXApiStandIn.FILE_DATA);
			m.mediaObject = o;
		}
		return m;
	}
}
