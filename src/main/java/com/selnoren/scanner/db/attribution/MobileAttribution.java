/*
 * Holds the decoded attribution table as a process-wide instance built on first use under the
 * class lock. It answers lookups by binary search over the sorted packed items, mapping a
 * seven-digit prefix to a location name.
 */
package com.selnoren.scanner.db.attribution;

import com.selnoren.scanner.util.L;

import java.util.ArrayList;

public class MobileAttribution {

	private static final String TAG = "MobileAttribution";

	private static MobileAttribution instance;

	private int[] mItems;
	private ArrayList<String> mDictionary;

	private int MIN, MAX;

	private MobileAttribution() {
	}

	protected synchronized static MobileAttribution get() {
		if (instance == null) {
			instance = new MobileAttribution();
			Decompress.read(instance);
		}
		return instance;
	}

	protected void setDictionary(ArrayList<String> dic) {
		mDictionary = dic;
	}

	protected void setItems(int[] items) {
		mItems = items;
		if (mItems != null && mItems.length > 0) {
			// MIN and MAX are the first and last prefixes. If nothing was loaded they stay 0, so
			// binarySearch rejects any positive number before it touches mItems.
			MIN = mItems[0] >> 8;
			MAX = mItems[mItems.length - 1] >> 8;
			L.d(TAG, MIN + "---" + MAX);
		}
	}

	protected String getAttribution(int number) {
		String attribution = null;
		int index = binarySearch(number);
		L.d(TAG, "getAttribution: " + number + "--" + index);
		if (mDictionary != null && index > -1 && index < mDictionary.size()) {
			attribution = mDictionary.get(index);
			L.d(TAG, index + " " + attribution);
		}
		return attribution;
	}

	protected String getAttributionWithCity(int number) {
		return null;
	}

	private int binarySearch(int number) {
		L.d(TAG, "binarySearch " + number);
		if (number < MIN || number > MAX) {
			return -1;
		}
		int high = mItems.length - 1;
		int low = 0;
		while (low <= high) {
			int mid = (low + high) >> 1;
			// Shifting out the low byte recovers the prefix; on a match, the low byte is the
			// dictionary index.
			int key = mItems[mid] >> 8 & 0xffffff;
			if (key > number) {
				high = mid - 1;
			} else if (key < number) {
				low = mid + 1;
			} else if ((key ^ number) == 0) {
				return mItems[mid] & 0xff;
			}
		}
		return -1;
	}
}
