/*
 * Parses the JSON strings returned by recognition. A preview string holds an object listing corner
 * points under img_coords, optionally followed by a DARK marker. A result string holds a RESULT
 * array, which becomes a ContactData of Item entries paired with reference images. JSON errors are
 * logged rather than thrown.
 */
package com.selnoren.scanner.util;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonTool {
	
	private static final String TAG = JsonTool.class.getSimpleName();
	
    public static PreviewResult parsePreResult(String preData) {
		if (preData == null) {
			return null;
		}
		// 分离数据
		String[] ss = splitePreviewStr(preData);
		if (ss == null) {
			return null;
		}
		PreviewResult pr = new PreviewResult();
		// 取得JSON数据
		if (null != ss[0]) {
			// nextValue stops after the first complete value, so a trailing DARK marker is never
			// read as JSON; getJSONArray throws when img_coords is missing, leaving the result
			// without points.
			JSONTokener jt = new JSONTokener(preData);
			try {
				JSONObject jo = (JSONObject) jt.nextValue();
				if (jo != null) {
					JSONArray ja = jo.getJSONArray("img_coords");
					if (ja != null) {

						// Sized for four corners; fewer entries leave the remaining slots null.
						PointF[] ps = new PointF[4];
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject joTem = (JSONObject) ja.get(i);
							ps[i] = new PointF((float) joTem.getDouble("x"),
									(float) joTem.getDouble("y"));

						}
						pr.setPrePoints(ps);

					}
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		// 取得是否是暗部增益
		pr.setDark(ss[1] != null);
		return pr;
	}
    
    // 分隔json和Dark
	private static final String[] splitePreviewStr(String preStr) {
		if (preStr != null) {
			String[] ss = new String[2];
			// Splits at the last DARK: "{..}DARK" gives the JSON part and "DARK", "DARK" alone
			// gives null and "DARK", and no marker leaves the second slot null.
			int index = preStr.lastIndexOf("DARK");
			if (index != -1) {
				String tem = preStr.substring(0, index);
				if ("".equals(tem)) {
					tem = null;
				}
				ss[0] = tem;
				ss[1] = preStr.substring(index, preStr.length());
			} else {
				ss[0] = preStr;
			}
			return ss;
		}
		return null;
	}
	
	
	public static final ContactData parseRecogResult(String result, Ref_Img_Data[] ref_img_datas) {
		ContactData data = null;
		if (TextUtils.isEmpty(result))
			return data;

		L.d(TAG, result);
		result = result.replaceAll("\\\\", ",");
		// 取得JSON数据
		JSONTokener jt = new JSONTokener(result);
		try {
			JSONObject jo = (JSONObject) jt.nextValue();
			if (jo == null)
				return data;
			JSONArray ja = jo.getJSONArray("RESULT");
			if (ja == null)
				return data;

			data = new ContactData();
			int len = ja.length();
			L.d(TAG, "jArray: " + len);
			for (int i = 0; i < len; i++) {
				JSONObject joTem = (JSONObject) ja.get(i);
				L.d(TAG, "jArray: " + i + " " + joTem);
				String value = joTem.getString("VALUE");
				if (value != null && !value.trim().equals("")) {
					String field = joTem.getString("FIELD");
					L.d(TAG, "jItem not null");
					// ref_img_datas is indexed by RESULT position, so it needs at least as many
					// entries; skipped blank values do not shift the index i given to later items.
					Item item = new Item(i, field.toLowerCase(), value.trim(), Ref_Img_Data.rotateImgIfHeightBiggerThanWidth(ref_img_datas[i]));
					data.addItem(item);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// Any JSON error discards items already collected.
			data = null;
		}
		return data;
	}

}
