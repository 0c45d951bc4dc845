package com.selnoren.scanner.util;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese to pinyin through pinyin4j: lower case, no tones, 'v' for u-umlaut. A character with
 * several readings takes its first one.
 */
public class PinyinConverter {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Loads pinyin4j's table on a background thread, so the first real lookup is fast.
	 */
	public static void init(Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				cnToSpell("\u4e2d");
			}
		}, "pinyin-init").start();
	}

	public static boolean isChinese(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	/**
	 * Each Chinese character becomes its pinyin, anything else is kept as is; e.g. "\u5f20\u4e09 Li"
	 * gives "zhangsan Li". Null gives null.
	 */
	public static String cnToSpell(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() * 3);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String py = null;
			if (isChinese(c)) {
				try {
					String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
					if (all != null && all.length > 0) {
						py = all[0];
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// cannot happen with the fixed format
				}
			}
			if (py != null) {
				sb.append(py);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Upper-case A-Z initial of the text's first character (a Chinese one by its pinyin), or '*'
	 * for empty text and any other first character.
	 */
	public static char getFirstCharPinyin(String text) {
		if (text == null || text.trim().length() == 0) {
			return '*';
		}
		String s = text.trim();
		char c = Character.toUpperCase(cnToSpell(s.substring(0, 1)).charAt(0));
		return c >= 'A' && c <= 'Z' ? c : '*';
	}
}
