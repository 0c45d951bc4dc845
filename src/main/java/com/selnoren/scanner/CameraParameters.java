/*
 * Plain holder of camera settings: preview and capture sizes, preview area and frame, gaps,
 * picture format, white balance, flash mode, autofocus support and an image width and height. App
 * stores one instance through setCameraParameters. Nothing here checks the values or links them to
 * each other.
 */
package com.selnoren.scanner;

import android.graphics.Rect;
import android.hardware.Camera;

public class CameraParameters {

	private Camera.Size mPreSize;
	private Camera.Size mCapSize;
	private int mHGap;
	private int mVGap;
	private Rect mPreArea;
	private Rect mPreFrame;
	/**
	 * Boxed Boolean, so it stays null until setCanAutoFocus is called; unboxing it before then
	 * throws NullPointerException.
	 */
	private Boolean bCanAutoFocus;
	private int mPicFormat ;
	private String mWhiteBalance ;
	private String mFlashMode;
	private int mReImgW ;
	private int mReImgH ;

	public Camera.Size getPreSize() {
		return mPreSize;
	}

	public void setPreSize(Camera.Size preSize) {
		this.mPreSize = preSize;
	}

	public Camera.Size getCapSize() {
		return mCapSize;
	}

	public void setCapSize(Camera.Size capSize) {
		this.mCapSize = capSize;
	}

	public int getReImgW() {
		return mReImgW;
	}

	public void setReImgW(int mReImgW) {
		this.mReImgW = mReImgW;
	}

	public int getReImgH() {
		return mReImgH;
	}

	public void setReImgH(int mReImgH) {
		this.mReImgH = mReImgH;
	}

	public Rect getPreArea() {
		return mPreArea;
	}

	public void setPreArea(Rect preArea) {
		this.mPreArea = preArea;
	}

	
	
	public Rect getPreFrame() {
		return mPreFrame;
	}

	public void setPreFrame(Rect preFrame) {
		this.mPreFrame = preFrame;
	}

	public int getPicFormat() {
		return mPicFormat;
	}

	public void setPicFormat(int mPicFormat) {
		this.mPicFormat = mPicFormat;
	}

	public String getWhiteBalance() {
		return mWhiteBalance;
	}

	public void setWhiteBalance(String mWhiteBalance) {
		this.mWhiteBalance = mWhiteBalance;
	}

	
	public String getFlashMode() {
		return mFlashMode;
	}

	public void setFlashMode(String mFlashMode) {
		this.mFlashMode = mFlashMode;
	}

	@Override
	public String toString(){
			// Only non-null parts are added, with each label joined straight to its numbers:
			// preview 1280x720 and capture 3264x2448 with no frame give
			// "preview_size1280*720;capture_size3264*2448".
			StringBuilder return_str = new StringBuilder();
			if(mPreSize != null){
				return_str.append("preview_size").append(mPreSize.width).append("*").append(mPreSize.height).append(";");
			}
			if(null != mPreFrame){
				return_str.append("preview_frame_size").append(mPreFrame.width()).append("*").append(mPreFrame.height()).append(";");
			}
			if(mCapSize != null){
				return_str.append("capture_size").append(mCapSize.width).append("*").append(mCapSize.height);
			}			
			return return_str.toString();
		}

	public Boolean getCanAutoFocus() {
		return bCanAutoFocus;
	}

	public void setCanAutoFocus(Boolean canAutoFocus) {
		this.bCanAutoFocus = canAutoFocus;
	}

	public int getHGap() {
		return mHGap;
	}

	public void setHGap(int hGap) {
		this.mHGap = hGap;
	}

	public int getVGap() {
		return mVGap;
	}

	public void setVGap(int vGap) {
		this.mVGap = vGap;
	}
}
