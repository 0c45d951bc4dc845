/*
 * Gathers pattern checks for mobile numbers and email addresses, a binary-search test against
 * ILLEGAL_FILENAME_CHARS, and a timestamp text with a random suffix.
 */
package com.selnoren.scanner.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public final class RegexUtil {
	public static final String REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	public static final String MOBILE = "(86)?1\\d{10}";
	public static final String TELEPHONE = "(86)?0?[1-9]\\d{1,2}[1-9]\\d{6,7}";

	/** 控制字符及 " * / : < > ? \ | */
	public static final int[] ILLEGAL_FILENAME_CHARS = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 ,17 ,18, 19, 
		20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31
		, 34, 42, 47, 58, 60, 62, 63, 92, 124};

	public static final SimpleDateFormat YMDHMS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	
	private static final Random RANDOM = new Random();

	public static final String formatDate() {
		// Masking with 1023 keeps the low ten bits, so the suffix is always 0 to 1023, even for a
		// negative int.
		return YMDHMS_FORMAT.format(new Date()) + (RANDOM.nextInt() & 1023);
	}
	
	public static final boolean isMobile(String number) {
		if (number == null || number.length() < 8) {
			return false;
		}
		// 去除无效字符
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >='0' && c <= '9') {
				sb.append(c);
			}
		}
		
		// Only digits are kept before matching, so "+86 139 0000 0000" becomes 8613900000000 and
		// matches MOBILE.
		return sb.length() < 8 ? false : sb.toString().matches(MOBILE);
	}
	
	public static final boolean isEmail(String email) {
		if (email == null || email.length() < 6) {
			return false;
		}

		return email.matches(REGEX_EMAIL);
	}
	
	public static final boolean isIllegalChar(char c) {
		boolean result = false;
		int min = 0;
		int max = ILLEGAL_FILENAME_CHARS.length - 1;
		int i;
		
		// The binary search needs ILLEGAL_FILENAME_CHARS in ascending order. The second test is
		// reached only when the entry is not below c, so there it means equality.
		while(min <= max) {
			i = (min + max) / 2;
			if (ILLEGAL_FILENAME_CHARS[i] < c) {
				min = i + 1;
			} else if (ILLEGAL_FILENAME_CHARS[i] <= c) {
				result = true;
				break;
			} else {
			    max = i -1;
			}
		}
		
		return result;
	}
}
