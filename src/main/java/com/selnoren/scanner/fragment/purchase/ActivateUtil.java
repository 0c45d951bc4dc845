/*
 * Decides and records whether the device is activated, using a local preference and a remote
 * activation service. activateDevice and bindAccount POST to URLs built from string resources,
 * trying the device id first and the MAC address only if that gave no response. activateDevice
 * stores a verified result as a ';'-separated record that checkByNative later parses. bindAccount
 * instead sets login_pay_state and removes that record. Both call App.reCheck after a change and
 * block the calling thread on network I/O.
 */
package com.selnoren.scanner.fragment.purchase;

import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.EncryptUtil;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.RegexUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivateUtil {
	private static final String TAG = "ActivateUtil";
	/**
	 * Field separator of the stored activation record, used both to build it in saveResult and to
	 * split it in checkByNative.
	 */
	private static final String SPIT_REGEX = ";";
	
	/**
	 * Offline check: true only when the record has exactly four fields and the second parses to an
	 * int of 0 or more. For example "h;1;123;dev" gives true, while "h;-1;123;dev" and "h;1;123"
	 * give false; an unparsable second field is swallowed as false.
	 */
	public static final boolean checkByNative() {
		boolean result = false;
		String string = Common.getPreference(
				"com.selnoren.scanner.activate_code", null);
		if (!TextUtils.isEmpty(string)) {
			String[] temps = string.split(SPIT_REGEX);

			if (temps != null && temps.length == 4) {
				try {
					int free = Integer.parseInt(temps[1]);
					if (free >= 0) {
						result = true;
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * 绑定一个账号
	 * 
	 * @param account
	 * @return
	 */
	public static final boolean bindAccount(String account) {
		boolean result = false;
		// Non-email accounts return false without any request.
		if (RegexUtil.isEmail(account)) {
			String temp = App.get().getDeviceId_2();
			String tempMac = App.get().getMacAddress();
			String src = null;
			if (!TextUtils.isEmpty(temp)) {
				String url = App.get().getString(R.string.activate_url_email,
						temp, account);
				src = checkFromServer(url);
			}
			// The MAC fallback runs when the device id is empty or the first request returned
			// nothing.
			if (TextUtils.isEmpty(src) && !TextUtils.isEmpty(tempMac)) {
				String url = App.get().getString(R.string.activate_url_email,
						tempMac, account);
				src = checkFromServer(url);
			}
			if (!TextUtils.isEmpty(src)) {
				try {
					JSONObject json = new JSONObject(src);
					int accountState = json.getInt("account_state");
					// Any account_state of 200 or above counts as success; a missing or
					// non-numeric field throws JSONException and leaves result false.
					if ((accountState - 200) >= 0) {
						Common.editPreference(
								"login_pay_state", 1);
						// The device activation record is dropped once the account is marked paid.
						Common.removePreference("com.selnoren.scanner.activate_code");
						App.get().reCheck();
						result = true;
					}
				} catch (JSONException e) {

				}
			}
		}
		return result;
	}
	
	/** 默认的只绑定设备 */
	public static final boolean activateDevice() {
		boolean result = false;

		String temp = App.get().getDeviceId_2();
		String tempMac = App.get().getMacAddress();
		String src = null;
		// Records which identifier produced src, so the hash below is recomputed from the same
		// value; it stays true if only the device id was tried.
		boolean bHasId = true;
		if (!TextUtils.isEmpty(temp)) {
			String url = App.get().getString(R.string.activate_url_device, temp);
			src = checkFromServer(url);
		}
		if (TextUtils.isEmpty(src) && !TextUtils.isEmpty(tempMac)) {
			String url = App.get().getString(R.string.activate_url_device,
					tempMac);
			src = checkFromServer(url);
			bHasId = false;
		}
		if (!TextUtils.isEmpty(src)) {
			try {
				JSONObject json = new JSONObject(src);

				L.v(TAG, "json=" + json);
				// state_pay 是否已付费：1，已付费；0，未付费
				int statePay = json.getInt("state_pay");
				// device_id_md5 设备id值MD5计算后的结果，前台直接计算对比；
				String deviceIdMd5 = json.getString("device_id_md5");

				// Only a statePay of 0 or 1 with a non-empty hash is accepted. Either value is
				// saved, so an unpaid device still gets a record that checkByNative accepts, since
				// 0 >= 0.
				if ((statePay == 1 || statePay == 0)
						&& !TextUtils.isEmpty(deviceIdMd5)) {
					if (bHasId) {
						// The server hash must equal md5Reverse of the identifier followed by
						// statePay; for example, id "abc" with statePay 1 hashes "abc1". A
						// mismatch saves nothing.
						String encryId = EncryptUtil.md5Reverse(temp
								+ statePay);
						if (deviceIdMd5.equals(encryId)) {
							saveResult(encryId, statePay, temp);
							App.get().reCheck();
							result = true;
						}
					} else {
						String encryId = EncryptUtil.md5Reverse(tempMac
								+ statePay);
						if (deviceIdMd5.equals(encryId)) {
							saveResult(encryId, statePay, tempMac);
							App.get().reCheck();
							result = true;
						}
					}
				}
			} catch (JSONException e) {
				// A missing state_pay or device_id_md5 also ends here, reporting both identifiers
				// and the raw response.
				L.reportError(App.get(),"Activate JSONEXCEPTION: " + temp + "," + tempMac + "," + src);
			}
		}

		return result;
	}


	/**
	 * Stores "hash;fee;currentTimeMillis;identifier", where the parameter named time receives the
	 * device id or MAC. Any other fee value or an empty hash writes null instead.
	 */
	private static void saveResult(String str, int fee, String time) {
		if ((fee == 0 || fee == 1) && !TextUtils.isEmpty(str)) {
			StringBuilder temp = new StringBuilder();
			temp.append(str).append(SPIT_REGEX).append(fee).append(SPIT_REGEX)
					.append(System.currentTimeMillis()).append(SPIT_REGEX)
					.append(time);
			Common.editPreference("com.selnoren.scanner.activate_code", temp.toString());
		} else {
			Common.editPreference("com.selnoren.scanner.activate_code", null);
		}
	}

	/**
	 * Returns the body only for HTTP 200, with lines joined without separators; a non-200 status,
	 * a missing entity or an I/O error gives null.
	 */
	private static String checkFromServer(String url) {
		String result = null;

		HttpClient httpClient = new DefaultHttpClient();
		InputStream is = null;
		BufferedReader reader = null;
		String line;
		StringBuilder sb = new StringBuilder();
		try {
			HttpPost post = new HttpPost(url);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
			HttpResponse response = httpClient.execute(post);

			if (response != null) {
				StatusLine status = response.getStatusLine();
				if (status != null && status.getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						is = entity.getContent();
						if (is != null) {
							reader = new BufferedReader(new InputStreamReader(
									is));
							line = reader.readLine();
							while (line != null) {
								sb.append(line);
								line = reader.readLine();
							}
							result = sb.toString();
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			L.e(TAG, "getResponseFromServer: " + e.getLocalizedMessage());
		} catch (IOException e) {
			L.e(TAG, "getResponseFromServer: " + e.getLocalizedMessage());
		} finally {
			// The stream and the reader are closed independently, so a failure closing one does
			// not skip the other.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					L.e(TAG,
							"getResponseFromServer in finally--> " + e.getLocalizedMessage());
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					L.e(TAG,
							"getResponseFromServer in finally--> " + e.getLocalizedMessage());
				}
			}
		}

		return result;
	}
}
