package com.selnoren.scanner.util;

import android.hardware.Camera;

import com.selnoren.scanner.camera.CameraConfigureManager;

import java.util.List;

/**
 * Camera opening and picture-size choice for card capture.
 */
public class CameraUtil {

	private static final String TAG = "CameraUtil";
	/** Business cards are about 5:3. */
	private static final float CARD_SCALE = 5f / 3f;

	/**
	 * Opens the default (back) camera; null when it is missing or in use.
	 */
	public static Camera getCameraInstance() {
		try {
			return Camera.open();
		} catch (RuntimeException e) {
			L.e(TAG, "open camera failed: " + e);
			return null;
		}
	}

	/**
	 * Among the supported picture sizes whose area lies between 1600x960 and 3200x1920, the one
	 * closest to 5:3, the larger on a tie. Null when none fits.
	 */
	public static Camera.Size getOptimalPictureSize(Camera.Parameters param) {
		List<Camera.Size> sizes = param.getSupportedPictureSizes();
		if (sizes == null) {
			return null;
		}
		final int minArea = CameraConfigureManager.CAP_IMG_MINWIDTH * CameraConfigureManager.CAP_IMG_MINHEIGHT;
		final int maxArea = CameraConfigureManager.CAP_IMG_MAXWIDTH * CameraConfigureManager.CAP_IMG_MAXHEIGHT;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size s : sizes) {
			int area = s.width * s.height;
			if (area < minArea || area > maxArea) {
				continue;
			}
			float diff = Math.abs((float) s.width / s.height - CARD_SCALE);
			if (best == null || diff < bestDiff
					|| (diff == bestDiff && area > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}
}
