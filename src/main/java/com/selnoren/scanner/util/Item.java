package com.selnoren.scanner.util;

/**
 * One recognised card field: engine key (or its display name once shown), text, the field's
 * position in the engine result (-1 when made by hand) and the field's gray image.
 */
public class Item {

	private int mIndex;
	private String mKey;
	private String mValue;
	private Ref_Img_Data mRefImg;

	public Item(int index, String key, String value, Ref_Img_Data refImg) {
		mIndex = index;
		mKey = key;
		mValue = value;
		mRefImg = refImg;
	}

	public Item(String key, String value, Ref_Img_Data refImg) {
		this(-1, key, value, refImg);
	}

	public int getIndex() {
		return mIndex;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getValue() {
		return mValue;
	}

	public Ref_Img_Data getRefImgData() {
		return mRefImg;
	}

	@Override
	public String toString() {
		return mKey + ":" + mValue;
	}
}
