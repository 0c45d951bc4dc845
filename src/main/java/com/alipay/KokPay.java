/*
 * Sends two form POSTs to a payment server through one shared asynchronous client: trade posts the
 * device ID plus an optional channel, and callback posts the device ID with URL-encoded sign and
 * content. Responses go only to the caller's handler.
 */
package com.alipay;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.App;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KokPay {
	/**
	 * 支付信息请求对象
	 *
	 *
	 */
	public static class Trade implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * 数据签名
		 */
		public String sign;
		/**
		 * 数据内容
		 */
		public String content;
	}

	/**
	 * One static client serves both methods, so every request from this class goes through the
	 * same instance.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * 发起支付调用支付宝接口需要的信息
	 *
	 * @param deviceId
	 * @param handler
	 */
	public static void trade(String deviceId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("deviceId", deviceId);
		// 是否有渠道号
		String umengChannel = App.get().getUmengChannel();
		// The channel is sent only when the app reports a non-null, non-empty value; otherwise the
		// server receives just deviceId.
		if (!TextUtils.isEmpty(umengChannel)) {
			params.put("umengChannel", umengChannel);
		}

		client.post("http://payserver.example/wap/pay/trade.php", params, handler);
	}

	/**
	 * 通知服务器支付成功
	 *
	 * @param deviceId
	 * @param content
	 * @param sign
	 * @param handler
	 */
	public static void callback(String deviceId, String content, String sign,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		try {
			params.put("deviceId", deviceId);
			// sign and content are percent-encoded as UTF-8 before being put, so for example a
			// plus sign becomes %2B and a space becomes a plus sign.
			params.put("sign", URLEncoder.encode(sign, "UTF-8"));
			params.put("content", URLEncoder.encode(content, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If encoding throws, the request is still posted with whatever parameters were put
			// before the failure.
			e.printStackTrace();
		}

		client.post("http://payserver.example/wap/pay/callback.php", params,
				handler);
	}
}
