package com.selnoren.scanner.util;

import java.util.ArrayList;

/**
 * The recognised fields of one card, in engine order.
 */
public class ContactData {

	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public void addItem(Item item) {
		if (item != null) {
			mItems.add(item);
		}
	}

	/**
	 * Items whose key is one of keys, in engine order; null when none matches.
	 */
	public ArrayList<Item> getByKeys(String[] keys) {
		ArrayList<Item> result = null;
		for (Item item : mItems) {
			if (ArrayUtils.contains(keys, item.getKey())) {
				if (result == null) {
					result = new ArrayList<Item>();
				}
				result.add(item);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return mItems.toString();
	}
}
