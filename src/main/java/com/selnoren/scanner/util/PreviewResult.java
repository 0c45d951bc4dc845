/*
 * Carries an array of points and a dark flag set by callers. Constants 0 to 3 name four corners,
 * and P_NUM gives their count.
 */
package com.selnoren.scanner.util;

import android.graphics.PointF;

public class PreviewResult {
	public static final int P_LEFTUP = 0;
	public static final int P_RIGHTUP = 1;
	public static final int P_RIGHTDOWN = 2;
	public static final int P_LEFTDOWN = 3;
	public static final int P_NUM = 4;
	
	private PointF[] prePoints=null;
	private boolean isDark;

	public PreviewResult() {
		
	}

	public PointF[] getPrePoints() {
		return prePoints;
	}

	public void setPrePoints(PointF[] prePoints) {
		this.prePoints = prePoints;
	}

	public boolean isDark() {
		return isDark;
	}

	public void setDark(boolean isDark) {
		this.isDark = isDark;
	}

	@Override
	public String toString() {
		// Writes each point as index:[x,y] on its own line, then a closing brace. A null or empty
		// array gives PreviewResult{null}.
		StringBuilder result = new StringBuilder("PreviewResult{");

		if (prePoints != null && prePoints.length > 0) {
			for (int i = 0; i < prePoints.length; i++) {
				result.append(i).append(":[").append(prePoints[i].x).append(",")
				.append(prePoints[i].y).append("]\n");
			}
			
			result.append("}");
		} else {
			result.append("null}");
		}

		return result.toString();
	}
}
