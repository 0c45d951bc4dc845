package com.selnoren.scanner.util;

/**
 * A key and its value, e.g. a card field category and its text.
 */
public class KeyValue {

	public String key;
	public String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
