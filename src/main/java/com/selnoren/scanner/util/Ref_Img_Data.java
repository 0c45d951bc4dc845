/*
 * Holds a width, a height and a byte array of image content, and can travel through an Android
 * Parcel. writeToParcel writes the width, the height and then the bytes, and CREATOR's private
 * Parcel constructor reads them back in that order. Static helpers build an empty 0x0 image, turn
 * an image that is taller than wide, and log a few sample bytes.
 */
package com.selnoren.scanner.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 引用图片，有宽，高和具体数组
 * 
 */
public class Ref_Img_Data implements Parcelable{

	public static final Parcelable.Creator<Ref_Img_Data> CREATOR
			= new Parcelable.Creator<Ref_Img_Data>() {
		@Override
		public Ref_Img_Data createFromParcel(Parcel in) {
			return new Ref_Img_Data(in);
		}

		@Override
		public Ref_Img_Data[] newArray(int size) {
			return new Ref_Img_Data[size];
		}
	};

	private Ref_Img_Data(Parcel in) {
		this.width = in.readInt();
		this.height = in.readInt();
		// The array is sized width*height before readByteArray fills it, and readByteArray throws
		// when the lengths differ. So the written data length must equal width*height.
		this.data = new byte[width*height];
		in.readByteArray(data);
	}
	
	/** 宽 */
	private int width;
	/** 高 */
	private int height;
	/** 具体图片内容 */
	private byte[] data;
	
	public Ref_Img_Data() {
		super();
	}

	public Ref_Img_Data(int width, int height, byte[] data) {
		super();
		this.width = width;
		this.height = height;
		this.data = data;
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeByteArray(data, 0, data.length);
	}
	
	/**
	 * 返回宽高为0的空图片
	 */
	public static Ref_Img_Data specialCase(){
		return new Ref_Img_Data(0, 0, new byte[0]);
	}

	/**
	 * 分辨横屏竖屏问题
	 */
	public static final Ref_Img_Data rotateImgIfHeightBiggerThanWidth(Ref_Img_Data rid) {
		Ref_Img_Data dst = null;
		if (rid == null) {
			dst = null;
		} else {
			// A 480-wide, 640-high image comes back as a new object with width 640, height 480 and
			// the data from ImageTool.rotate. Any other image is returned as the same object.
			dst = new Ref_Img_Data();
			int w = rid.getWidth();
			int h = rid.getHeight();

			if (h > w) {
				byte[] datas = ImageTool.rotate(rid.getData(), w, h);
				dst.setData(datas);
				dst.setWidth(h);
				dst.setHeight(w);
			} else {
				dst = rid;
			}
		}
		return dst;
	}

	/**
	 * 打印引用图
	 */
	public static void printRefImg(Ref_Img_Data img) {
		byte[] imgData = img.getData();
		if (imgData != null){
			int len = imgData.length;
			L.d("printRefImg", "imgData.length=" + len);
			if (len > 100) {
				L.d("printRefImg", "imgData[10]=" + imgData[100]);
			}
			if (len > 1000) {
				L.d("printRefImg", "imgData[10]=" + imgData[1000]);
			}
			if (len > 10000) {
				L.d("printRefImg", "imgData[10]=" + imgData[10000]);
			}
		}
	}

}
