/*
 * Loads the attribution asset in one pass. The whole file is read into memory, a list of location
 * names is parsed first, then a delta-coded run of packed numbers, and both go to
 * MobileAttribution once the numbers are sorted. mIndex is the shared read cursor that the
 * dictionary pass leaves where the number pass must start, so the two parsers must run in that
 * order.
 */
package com.selnoren.scanner.db.attribution;

import android.content.res.AssetManager;

import com.selnoren.scanner.App;
import com.selnoren.scanner.util.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public final class Decompress {

	private static final String TAG = "Decompress";

	/**
	 * current index of byte array
	 */
	private static int mIndex = 0;

	protected static void read(MobileAttribution mobile) {
		InputStream input = getInput();
		byte[] src = null;
		if (input != null) {
			try {
				src = new byte[input.available()];
				input.read(src);
				L.d(TAG, "after read bytes: " + System.currentTimeMillis());
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
			if (src != null) {
				ArrayList<String> dictionary = getDictionary(src);
				if (dictionary != null) {
					L.d(TAG, "readNumbers : BEFORE");
					int[] items = readNumbers(src);
					L.d(TAG, "readNumbers : AFTER");
					if (items != null) {
						// Each item keeps the dictionary index in its low byte and the seven-digit
						// prefix above it, so sorting orders the items by prefix, which
						// binarySearch relies on.
						Arrays.sort(items);
						L.d(TAG, "readNumbers : SORT");
						mobile.setDictionary(dictionary);
						mobile.setItems(items);
					}
				}
			}
		}
	}

	private static InputStream getInput() {
		AssetManager am = App.get().getAssets();
		InputStream input = null;
		try {
			input = am.open("Attribution");
		} catch (IOException e) {
			L.e(TAG, "getInput:" + e.getLocalizedMessage());
		}
		return input;
	}

	private static ArrayList<String> getDictionary(byte[] src) {
		ArrayList<String> dictionary = new ArrayList<String>();
		while (mIndex < src.length) {
			byte mode = src[mIndex++];
			if (mode == -1) {
				break;
			}
			// The low six bits give the name length, so one name holds at most 63 bytes, and a
			// zero length adds nothing.
			int len = mode & 0x3f;
			if(mIndex + len >= src.length){
				break;
			}
			if (len > 0) {
				dictionary.add(new String(src, mIndex, len));
				mIndex += len;
			}
		}
		return dictionary;
	}

	private static int[] readNumbers(byte[] src) {
		if (src == null || src.length <= mIndex) {
			return null;
		}
		int count = 0, error = 0, y = 0, x = 0;
		if (mIndex + 4 < src.length) {
			// A four-byte big-endian count sizes the item array; if fewer than five bytes remain,
			// the count stays 0.
			count = (src[mIndex] & 0xff) << 24
					| (src[mIndex + 1] & 0xff) << 16
					| (src[mIndex + 2] & 0xff) << 8 | (src[mIndex + 3] & 0xff);
		}
		L.v(TAG, "readNumbers: " + count);
		mIndex += 4;
		int index = 0;
		int[] items = new int[count];
		outer: while (mIndex < src.length) {
			if(mIndex + 4 >= src.length){
				break;
			}
			// Each block starts with a dictionary index byte, a two-byte entry count and a
			// three-byte prefix that forms the block's first item.
			x = src[mIndex] & 0xff;
			int section = ((src[mIndex + 1] & 0xff) << 8)
					| (src[mIndex + 2] & 0xff);
			L.d(TAG, mIndex + "--" + section + "--" + x);
			mIndex += 3;
			if (mIndex + 3 < src.length) {
				y = (src[mIndex] & 0xff) << 16 | (src[mIndex + 1] & 0xff) << 8
						| (src[mIndex + 2] & 0xff);
				items[index++] = x | (y << 8);
				mIndex += 3;
			} else {
				break;
			}
			for (--section; section > 0;) {
				if (mIndex >= src.length) {
					break outer;
				}
				// The top two bits pick the encoding: 1 to 3 mean a step of that many bytes with
				// the remaining six bits as its high part, so 0x43 adds 3 to the prefix, while 0
				// means a run of consecutive prefixes.
				int flag = (src[mIndex] & 0xff) >> 6;
				if (mIndex + flag > src.length) {
					break outer;
				}
				int step;
				switch (flag) {
				case 1:
					step = (src[mIndex] & 0x3f);
					break;
				case 2:
					step = ((src[mIndex] & 0x3f) << 8)
							| ((src[mIndex + 1] & 0xff));
					break;
				case 3:
					step = ((src[mIndex] & 0x3f) << 16)
							| ((src[mIndex + 1] & 0xff) << 8)
							| ((src[mIndex + 2] & 0xff));
					break;
				case 0:
					// Bit 5 says whether a second byte extends the run length; 0x05 yields five
					// items, for prefix+1 through prefix+5.
					int flag2 = (src[mIndex] >> 5) & 0x1;
					step = src[mIndex] & 0x1f;
					mIndex++;
					if (flag2 == 1) {
						step = (step << 8) | (src[mIndex] & 0xff);
						mIndex++;
					}
					for (int i = 0; i < step; i++) {
						y++;
						section--;
						items[index++] = x | (y << 8);
					}
					continue;
				default:
					System.err.println(mIndex + " " + x + " " + y + " " + (++error));
					continue outer;
				}
				y = y + step;
				mIndex += flag;
				items[index++] = x | (y << 8);
				section--;
			}
		}
		return items;
	}
}
