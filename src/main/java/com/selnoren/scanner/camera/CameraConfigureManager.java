/*
 * Derives the camera preview size, capture size and an on-screen guide frame from the camera's
 * supported sizes and the available preview rectangle. It stores them, with flash, white balance,
 * format and auto-focus support, as a CameraParameters object in the App singleton. The
 * constructor does all the selection work: capture size first, then a preview size with a matching
 * aspect ratio, then a centred frame computed by computeDstArea. setParameters later reads those
 * stored values back from App and pushes them onto an opened Camera, so the constructor must run
 * first. Format, white balance and flash mode are applied only when the device lists them as
 * supported.
 */
package com.selnoren.scanner.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.selnoren.scanner.App;
import com.selnoren.scanner.CameraParameters;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.CameraUtil;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * 
 * 对相机及其成像参数做统一管理
 * 
 */

public final class CameraConfigureManager {

	private static final String TAG = CameraConfigureManager.class
			.getSimpleName();

	// 计算相框时，边距为预览区域尺寸除以该值
	private static final int OUT_PF_GAP_SCALE = 20;
	private static final int OUT_PA_GAP_SCALE = 1000;
	/**
	 * Capture sizes are accepted only when their pixel area lies between 1600*960 = 1,536,000 and
	 * 3200*1920 = 6,144,000; width and height are not checked separately.
	 */
	public static final int CAP_IMG_MAXWIDTH = 3200, CAP_IMG_MAXHEIGHT = 1920;
	public static final int CAP_IMG_MINWIDTH = 1600, CAP_IMG_MINHEIGHT = 960;

	/** 拍照尺寸宽高比允许的最大偏差 */
	private static final float WH_SCALE_TH = 0.2f;
	/**
	 * Deviation below which findBestCaptureSize treats the default picture size's aspect ratio as
	 * equal to the target and keeps it without searching.
	 */
	private static final float WH_SCALE_EQUAL_TH = 0.0002f;
	private static final float EXP_PREVIEW_SCALE = 1.6667f;

	CameraConfigureManager(Context context, Rect canPreArea,
			Camera.Parameters param) {

		/**
		 * 首先寻找合适的拍照尺寸
		 */
		// 得到拍照的宽高比
		Camera.Size capSize = CameraUtil.getOptimalPictureSize(param);
		// Falls back to the camera's current picture size when no optimal size is found.
		if (capSize == null) {
			capSize = param.getPictureSize();
		}

		float CapSizeScale = (float) capSize.width / (float) capSize.height;

		/**
		 * 根据拍照尺寸宽高比，得到相对应的预览的宽高比
		 */
		List<Camera.Size> allPreSize = param.getSupportedPreviewSizes();
		Camera.Size preSize = getOptimalPreviewSize((Activity) context,
				allPreSize, CapSizeScale);
		// A ratio above 1.75, such as 1920x1080 at about 1.78, makes the constructor discard both
		// choices: it keeps the camera's current preview size and picks a capture size matching
		// that ratio instead.
		float PreSizeScale = (float) preSize.width / (float) preSize.height;
		// 得到的最优预览尺寸比例怪，采用当前预览尺寸
		if (PreSizeScale > 1.75) {
			preSize = param.getPreviewSize();
			capSize = findBestCaptureSize(param, (float) preSize.width
					/ (float) preSize.height);
			Log.i("old size", "");
		}

		/**
		 * 根据预览尺寸宽高比、拍照尺寸宽高比、相框尺寸宽高比得到推荐相框
		 */
		Rect PreArea = canPreArea;
		int vPre = PreArea.height(), vPrs = preSize.height, vPcs = capSize.height;
		int hPre = PreArea.width(), hPrs = preSize.width, hPcs = capSize.width;
		float vSizeScale_PreScr = (float) vPre / (float) vPrs;
		float hSizeScale_PreScr = (float) hPre / (float) hPrs;

		// Frame ratio is the horizontal screen-to-preview scale times 5/3, divided by the vertical
		// scale; with a 1920x1080 area and a 1920x1080 preview both scales are 1, so the frame
		// ratio is about 1.6667.
		float BestFrame_Scale = (hSizeScale_PreScr * 5.0f / 3.0f)
				/ (vSizeScale_PreScr);
		// 得到最匹配的显示尺寸
		// M040 机型使用更大的边距，框稍小一点
		String strModel = android.os.Build.MODEL.replace(' ', '_');
		Rect PreFrame;
		// Model M040 divides by 6 instead of 20, so the margin grows, e.g. 1080/6 = 180 px instead
		// of 1080/20 = 54 px.
		if ("M040".equalsIgnoreCase(strModel)) {
			PreFrame = computeDstArea(new Rect(0, 0, PreArea.width(),
					PreArea.height()), BestFrame_Scale, 6);
		} else {
			PreFrame = computeDstArea(new Rect(0, 0, PreArea.width(),
					PreArea.height()), BestFrame_Scale, OUT_PF_GAP_SCALE);
		}

		/**
		 * 根据预览尺寸宽高比、拍照尺寸宽高比、相框尺寸得到推荐相框区域
		 */
		float vSizeScale_PicScr = (float) vPre / (float) vPcs;
		float hSizeScale_PicScr = (float) hPre / (float) hPcs;
		// 摄像头部主动向预览区域外扩的尺寸比例
		int vGap = Math.round((PreArea.height() - PreFrame.height())
				/ (2 * vSizeScale_PicScr));
		int hGap = Math.round((PreArea.width() - PreFrame.width())
				/ (2 * hSizeScale_PicScr));

		// Both gaps are overwritten with zero here, so CameraParameters receives hGap = vGap = 0
		// whatever was computed above.
		hGap = 0;
		vGap = 0;

		/** 其他参数 */
		SharedPreferences mySharedPreferences = App.get()
				.getSharedPreferences("selnoren_setting", Activity.MODE_PRIVATE);

		// The saved flash choice is a view id; with no saved value it defaults to the close
		// option, which maps to FLASH_MODE_OFF.
		int curTag = mySharedPreferences.getInt("flash_mode",
				R.id.set_flash_mode_close);
		String flashMode = findFlashModeString(curTag);
		int picFormat = ImageFormat.JPEG;
		String whiteBalance = null;

		boolean canAutoFocus = false;

		whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
		picFormat = ImageFormat.JPEG;

		// Auto focus counts as available when either AUTO or MACRO is listed; a null mode list
		// gives false.
		canAutoFocus = isCanAutoFocus(param.getSupportedFocusModes(),
				Parameters.FOCUS_MODE_AUTO, Parameters.FOCUS_MODE_MACRO);

		CameraParameters myCameraParameters = new CameraParameters();
		myCameraParameters.setPreSize(preSize);
		myCameraParameters.setCapSize(capSize);
		myCameraParameters.setReImgH(capSize.height);
		myCameraParameters.setReImgW(capSize.width);
		myCameraParameters.setHGap(hGap);
		myCameraParameters.setVGap(vGap);

		myCameraParameters.setPreArea(PreArea);
		myCameraParameters.setPreFrame(PreFrame);

		myCameraParameters.setFlashMode(flashMode);
		myCameraParameters.setPicFormat(picFormat);
		myCameraParameters.setWhiteBalance(whiteBalance);

		myCameraParameters.setCanAutoFocus(canAutoFocus);
		L.d(TAG, myCameraParameters.toString());
		// Stored globally; setParameters reads it back through App.get().getCameraParameters().
		App.get().setCameraParameters(myCameraParameters);

	}

	/**
	 * 
	 * 寻找宽高比与目标相近、高度最接近屏幕短边的预览尺寸；
	 * 没有宽高比匹配的尺寸时，只按高度选择
	 * 
	 */
	private Camera.Size getOptimalPreviewSize(Activity activity,
			List<Camera.Size> sizes, double targetRatio) {
		if (sizes == null)
			return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		Display display = activity.getWindowManager().getDefaultDisplay();

		// Target height is the display's short side, so on a 1920x1080 display in either
		// orientation preview heights near 1080 are preferred.
		int targetHeight = Math.min(display.getHeight(), display.getWidth());
		if (targetHeight <= 0) {
			WindowManager wm = (WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE);
			targetHeight = wm.getDefaultDisplay().getHeight();
		}
		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			// Only sizes within 0.05 of the target ratio pass, e.g. for 1.333 both 640x480 and
			// 1280x960 pass but 1280x720 (1.778) is skipped.
			if (Math.abs(ratio - targetRatio) > 0.05)
				continue;
			// Strict comparison keeps the first of equally close sizes; with target 1080, 1280x960
			// (diff 120) beats 640x480 (diff 600).
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			Log.v(TAG, "No preview size match the aspect ratio");
			// Second pass repeats the height match over every size, ignoring aspect ratio.
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/** 根据FlashMode 模式 ，查找得到其相应的String值 */
	private String findFlashModeString(int curTag) {
		String rtnString = null;
		switch (curTag) {
		case R.id.set_flash_mode_open:
			rtnString = Camera.Parameters.FLASH_MODE_ON;
			break;
		case R.id.set_flash_mode_close:
			rtnString = Camera.Parameters.FLASH_MODE_OFF;
			break;
		case R.id.set_flash_mode_auto:
			rtnString = Camera.Parameters.FLASH_MODE_AUTO;
			break;
		case R.id.set_flash_mode_torch:
			rtnString = Camera.Parameters.FLASH_MODE_TORCH;
			break;
		default:
			break;
		}
		// Unlisted tags return null; setParameters applies a flash mode only when the supported
		// list contains it.
		return rtnString;
	}

	/** 查看是否可以支持自动对焦 */
	private static Boolean isCanAutoFocus(Collection<String> availableModes,
			String... desiredModes) {
		if (availableModes == null) {
			return Boolean.valueOf(false);
		}
		for (String desiredMode : desiredModes) {
			if (availableModes.contains(desiredMode)) {
				return Boolean.valueOf(true);
			}
		}
		return Boolean.valueOf(false);
	}

	/**
	 * 
	 * 根据父区域superArea、目标宽高比dstAreaScale和边距比例outGapScale
	 * 得到居中的子区域
	 * 
	 */
	private Rect computeDstArea(Rect superArea, float dstAreaScale,
			int outGapScale) {
		L.d(TAG, "computeDstArea.superArea = " + superArea);
		// 设置输出边界
		int areaW = superArea.width();
		int areaH = superArea.height();
		Rect dstArea = new Rect();
		float superAreaScale = (float) areaW / (float) areaH;

		// Example with 1000x600, ratio 1.5, divisor 20: 1.667 >= 1.5, so vGap = 30, height 540,
		// width round(540*1.5) = 810, side gap (1000-810)/2 = 95, giving left 95, right 905.
		if (superAreaScale >= dstAreaScale) {
			/**
			 * 父块数据的width和height之比大于所需推荐的块width和height之比， 说明父区域偏宽，以高度为准，再按比例确定宽度
			 * 
			 * 当出现小数或者按比例缩放后出现小数的时候采用四舍五入方式
			 * 
			 */
			int vGap = Math.round((float) areaH / (float) (outGapScale));
			dstArea.top = superArea.top + vGap;
			dstArea.bottom = superArea.bottom - vGap;

			// 获得真实高度
			int rectHeigth = dstArea.bottom - dstArea.top;
			// 根据高度来确定宽度
			int rectWidth = Math.round(rectHeigth * dstAreaScale);
			// 每次按比例缩放，最有可能出现小数部分
			int firstWidth = areaW;
			// Integer division drops an odd leftover pixel, so the frame can be one pixel narrower
			// than rectWidth.
			int lastHGap = (firstWidth - rectWidth) / 2;
			dstArea.left = superArea.left + lastHGap;
			dstArea.right = superArea.right - lastHGap;

		} else {// 以宽度为准，再按比例确定高度
			/**
			 * 当出现小数或者按比例缩放后出现小数的时候采用四舍五入方式
			 */
			int hGap = Math.round((float) areaW / (float) (outGapScale));
			dstArea.left = superArea.left + hGap;
			dstArea.right = superArea.right - hGap;
			int rectWidth = dstArea.right - dstArea.left;
			// Width-based branch mirrors the one above: e.g. 600x1000 with ratio 1.5 gives hGap
			// 30, width 540, height 360, vertical gap 320.
			int rectHeight = Math.round(rectWidth / dstAreaScale);
			int lastVGap = (areaH - rectHeight) / 2;
			dstArea.top = superArea.top + lastVGap;
			dstArea.bottom = superArea.bottom - lastVGap;
		}
		return dstArea;
	}

	private Camera.Size findBestCaptureSize(Parameters param, float cap_scale) {
		// Starts from the camera's current picture size and returns it unchanged if its area is in
		// range and its ratio matches within WH_SCALE_EQUAL_TH.
		Camera.Size bestSize = param.getPictureSize();
		int _area = bestSize.width * bestSize.height;
		float _scale = Math.abs((float) bestSize.width / (float) bestSize.height
				- cap_scale);

		// 如果默认拍照尺寸已合适，直接返回
		if (_area <= CAP_IMG_MAXHEIGHT * CAP_IMG_MAXWIDTH
				&& _area >= CAP_IMG_MINHEIGHT * CAP_IMG_MINWIDTH
				&& _scale < WH_SCALE_EQUAL_TH) {
			return bestSize;
		}

		// Sorting ascending by area makes the loop below visit in-range sizes from smallest to
		// largest.
		List<Camera.Size> cap_size_ms = param.getSupportedPictureSizes();
		// size排序，从小到大
		Collections.sort(cap_size_ms, new Comparator<Camera.Size>() {
			@Override
			public int compare(Size lhs, Size rhs) {
				int area_a = lhs.width * lhs.height;
				int area_b = rhs.width * rhs.height;
				return area_a - area_b;
			}
		});

		// 遍历所有size，找到最适合的
		Size temCap = null;
		Size scaleCap = null;
		float min_cap_scale = WH_SCALE_TH;

		for (Size it : cap_size_ms) {
			_area = it.width * it.height;
			_scale = Math.abs((float) it.width / (float) it.height - cap_scale);
			if (_area <= CAP_IMG_MAXHEIGHT * CAP_IMG_MAXWIDTH
					&& _area >= CAP_IMG_MINHEIGHT * CAP_IMG_MINWIDTH) {
				// temCap ends as the largest in-range size regardless of ratio.
				temCap = it;
				// The <= lets a later, larger size replace an earlier one with equal deviation;
				// only deviations up to 0.2 qualify.
				if (_scale <= min_cap_scale) {
					min_cap_scale = _scale;
					scaleCap = it;
				}
			}
		}

		// With no size in range, the default picture size from the start is returned.
		if (temCap == null) {
			Log.d(TAG, "no proper capture size");
		} else {
			// 宽高比不相同，暂时使用最合适尺寸
			if (scaleCap == null) {
				bestSize = temCap;
			} else {
				bestSize = scaleCap;
			}
		}
		return bestSize;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setParameters(Camera camera) {

		Parameters cParameters = camera.getParameters();

		CameraParameters myCameraParameters = App.get().getCameraParameters();
		cParameters.setPreviewSize(myCameraParameters.getPreSize().width,
				myCameraParameters.getPreSize().height);
		cParameters.setPictureSize(myCameraParameters.getCapSize().width,
				myCameraParameters.getCapSize().height);

		if (cParameters.getSupportedPictureFormats() != null
				&& cParameters.getSupportedPictureFormats().contains(
						myCameraParameters.getPicFormat())) {
			cParameters.setPictureFormat(myCameraParameters.getPicFormat());
		}
		if (cParameters.getSupportedWhiteBalance() != null
				&& cParameters.getSupportedWhiteBalance().contains(
						myCameraParameters.getWhiteBalance())) {
			cParameters.setWhiteBalance(myCameraParameters.getWhiteBalance());
		}
		if (cParameters.getSupportedFlashModes() != null
				&& cParameters.getSupportedFlashModes().contains(
						myCameraParameters.getFlashMode())) {
			cParameters.setFlashMode(myCameraParameters.getFlashMode());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (cParameters.getMaxNumFocusAreas() > 0) {
				List<Camera.Area> middleArea = new ArrayList<Camera.Area>();
				// The area spans the whole normalized focus range -1000..1000 with the maximum
				// weight 1000, so the full frame is the focus target.
				middleArea.add(new Camera.Area(new Rect(-1000, -1000, 1000,
						1000), 1000));
				cParameters.setFocusAreas(middleArea);
			}
			// Compensation is set to 1 only when the device range strictly brackets 1.
			if (cParameters.getMaxExposureCompensation() > 1
					&& cParameters.getMinExposureCompensation() < 1) {
				cParameters.setExposureCompensation(1);
			}
		}
		camera.setParameters(cParameters);
	}

}
