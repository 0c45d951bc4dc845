/*
 * Holds one ReferenceSet's camera values: a model string, four integer sizes, two Rects, an
 * integer picture format and two mode strings. ManualListReferencesXmlPullParse fills it through
 * the ten-argument constructor, and callers read it through either the getters or the public
 * fields.
 */
package com.selnoren.scanner.util;

import android.graphics.Rect;

public class ManualListReferences{
	//Member
	public String m;
	
	public int ps_w;
	public int ps_h;
	public int cs_w;
	public int cs_h;
	
	public Rect pa;
	public Rect pf;
	
	public int PicFormat;
	public String WhiteBalance;
	public String FocusMode;

	public ManualListReferences() {
		
	}
	
	public ManualListReferences(String model, int previewSizeWidth,
			int previewSizeHeight, int captureSizeWidth, int captureSizeHeight,
			Rect previewArea, Rect previewFrame, int picformat,
			String whitebalance, String focusmode) {
		// The Rect arguments are stored as given, not copied, so later changes to those Rect
		// objects show through pa and pf.
		this.m = model;
		this.ps_w = previewSizeWidth;
		this.ps_h = previewSizeHeight;
		this.cs_w = captureSizeWidth;
		this.cs_h = captureSizeHeight;
		this.pa = previewArea;
		this.pf = previewFrame;
		this.PicFormat = picformat;
		this.WhiteBalance = whitebalance;
		this.FocusMode = focusmode;
	}

	public String getm() {
		return m;
	}

	public int getps_w() {
		return ps_w;
	}

	public int getps_h() {
		return ps_h;
	}

	public int getcs_w() {
		return cs_w;
	}

	public int getcs_h() {
		return cs_h;
	}

	public Rect getpa() {
		return pa;
	}

	public Rect getpf() {
		return pf;
	}

	public int getPicFormat() {
		return PicFormat;
	}

	public String getWhiteBalance() {
		return WhiteBalance;
	}

	public String getFocusMode() {
		return FocusMode;
	}
}
