/*
 * Resolves a phone number to a location name. The number is reduced to its digits and classed as
 * mobile, landline or invalid. For mobile numbers the first seven digits are looked up in the
 * lazily loaded MobileAttribution table, and every other class yields null.
 */
package com.selnoren.scanner.db.attribution;

import com.selnoren.scanner.util.L;

public class AttributionQuery {

	private final static String TAG = "AttributionQuery";

	private static final int TYPE_ILLEGAL = -1;
	private static final int TYPE_MOBILE = 0;
	private static final int TYPE_TELEPHONE = 1;

	private static final String MOBILE = "(86)?1\\d{10}";
	private static final String TELEPHONE = "(86)?0?[1-9]\\d{1,2}[1-9]\\d{6,7}";

	public static final String query(String number) {
		String attribution = null;
		StringBuilder sb = new StringBuilder();
		int type = getNumberType(number, sb);
		L.d(TAG, "query " + number + type);
		switch (type) {
		case TYPE_MOBILE:
			// Example: "+86 138-0013-8000" becomes 13800138000 once the 86 is stripped, so the key
			// 1380013 is looked up.
			int mobile = Integer.parseInt(sb.substring(0, 7));
			attribution = MobileAttribution.get().getAttribution(mobile);
			break;
		case TYPE_TELEPHONE:
		case TYPE_ILLEGAL:
		default:
			break;
		}
		return attribution;
	}

	private static int getNumberType(String number, StringBuilder sb) {
		if (number == null || number.length() < 9) {
			return TYPE_ILLEGAL;
		}
		for (int index = 0; index < number.length(); index++) {
			char digit = number.charAt(index);
			if (digit >= '0' && digit <= '9') {
				sb.append(digit);
			}
		}
		if (sb.length() < 9) {
			return TYPE_ILLEGAL;
		}
		if (sb.toString().matches(MOBILE)) {
			// Thirteen digits can match only with the 86 prefix, which is dropped so that the
			// seven-digit key starts at index 0.
			if (sb.length() == 13) {
				sb.delete(0, 2);
			}
			return TYPE_MOBILE;
		} else if (sb.toString().matches(TELEPHONE)) {
			return TYPE_TELEPHONE;
		} else {
			return TYPE_ILLEGAL;
		}
	}
}
