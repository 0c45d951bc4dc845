package com.selnoren.scanner.util;

import java.util.Collection;
import java.util.List;

/**
 * Null-safe helpers for collections and arrays.
 */
public class ArrayUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * For other iterables, e.g. a CardAuditUISection of rows.
	 */
	public static boolean isEmpty(Iterable<?> it) {
		return it == null || !it.iterator().hasNext();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Returns null when the list is null or i is out of range.
	 */
	public static <T> T safeGet(List<T> list, int i) {
		return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
	}

	public static boolean contains(String[] array, String value) {
		return indexOf(array, value) >= 0;
	}

	/**
	 * Index of the first element equal to value (null matches null), or -1.
	 */
	public static int indexOf(String[] array, String value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (value == null ? array[i] == null : value.equals(array[i])) {
					return i;
				}
			}
		}
		return -1;
	}
}
