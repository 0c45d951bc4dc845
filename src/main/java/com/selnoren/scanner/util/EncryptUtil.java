/*
 * Hashes strings to lowercase hex: SHA-1 of the input as given, and MD5 of the input lowercased
 * and reversed. Both hash helpers format their digest through toHexString.
 */
package com.selnoren.scanner.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncryptUtil {
	private final static String TAG = "EncryptUtil";
	
	/**
	 * SHA-1 加密
	 * 
	 * @param src
	 *            源字符串
	 */
	public final static String SHA1(String src) {
		// Returns "" if SHA-1 is unavailable; getBytes() here uses the platform default charset,
		// whereas md5Reverse uses UTF-8.
		String out = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(src.getBytes());
			byte[] sha1Bytes = md.digest();
			out = toHexString(sha1Bytes);
		} catch (NoSuchAlgorithmException e) {
			L.e(TAG, "SHA1: "+e.getLocalizedMessage());
		}
		return out;
	}
	
	public final static String md5Reverse(String input) {
		// Returns null for null or empty input or on failure; for example, "AbC" is hashed as
		// "cba".
		String rev = null;
        if(!TextUtils.isEmpty(input)) {
        	StringBuilder sb = new StringBuilder();
        	sb.append(input.toLowerCase());
        	rev = sb.reverse().toString();
        	try {
        		MessageDigest md = MessageDigest.getInstance("MD5");
        		md.update(rev.getBytes("utf-8"));
        		byte[] md5Bytes = md.digest();
        		rev = toHexString(md5Bytes);
        	} catch(NoSuchAlgorithmException e) {
        		rev = null;
        	} catch(UnsupportedEncodingException e) {
        		rev = null;
        	}
        }
        return rev;
    }
	 
	/**
	 * byte[] to Hex String
	 * 
	 * @param b
	 * @return 返回16进制形式的字符串
	 */
	private static String toHexString(byte[] b) {
		if (b != null) {
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte aB : b) {
				// Masking with 0xff reads the byte as 0-255, and a one-digit result gets a leading
				// 0: byte -1 gives "ff" and byte 10 gives "0a".
				String s = Integer.toString(aB & 0xff, 16);
				if (s.length() == 1) {
					sb.append("0");
				}
				sb.append(s);
			}
			return sb.toString();
		} else { 
			return null; 
		} 
	}
}
