/*
 * Resolves a relative path against one of four fixed base addresses chosen by a type constant,
 * then sends the request through one shared asynchronous client. ImageSync uses TYPE_SYNC for each
 * of its calls.
 */
package com.selnoren.scanner.sync;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

public class KokHttpClient {
	private static final String SHARE_URL = "http://share.cardapp.example/";
	private static final String SYNC_URL = "http://api.cardapp.example/";
	private static final String ECARD_URL = "http://i.cardapp.example/";
	private static final String ECARD_HEAD_URL = "http://ci.cardapp.example/head/";
	/**
	 * One static client serves every request, so its settings are shared by all callers.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	public static final String TYPE_ECARD = "type_ecard";
	public static final String TYPE_SHARE = "type_share";
	public static final String TYPE_SYNC = "type_sync";
	public static final String TYPE_ECARD_HEAD = "type_ecard_head";

	public static void get(String urlString, String type, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(urlString, type), params, responseHandler);
	}

	public static void post(String urlString, String type, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(urlString, type), params, responseHandler);
	}

	public static void post(Context context, String urlString, String type, HttpEntity entity,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		client.post(context, getAbsoluteUrl(urlString, type), entity, contentType, responseHandler);
	}

	/**
	 * The relative path is appended as is, and each base ends with a slash, so a leading slash
	 * would give a double slash. For example, TYPE_SYNC with sync/upload?token=x gives the sync
	 * base followed by sync/upload?token=x. An unknown or null type returns null.
	 */
	public static String getAbsoluteUrl(String relativeUrl, String type) {
		if (KokHttpClient.TYPE_SHARE.equals(type)) {
			return SHARE_URL + relativeUrl;
		} else if (KokHttpClient.TYPE_SYNC.equals(type)) {
			return SYNC_URL + relativeUrl;
		} else if (KokHttpClient.TYPE_ECARD.equals(type)) {
			return ECARD_URL + relativeUrl;
		} else if (KokHttpClient.TYPE_ECARD_HEAD.equals(type)) {
			return ECARD_HEAD_URL + relativeUrl;
		}
		return null;
	}
}
