/*
 * Computes the reduced preview image size and the margins between the preview display area and the
 * viewfinder frame, scaled into both preview-image and captured-image pixels. The lazily created
 * single instance does all the work in its constructor. It reduces the preview size first, then
 * reads the captured size, and only then computes the margins, because that step reads both sizes.
 * Later access is through plain getters, so the values reflect the camera parameters at first use.
 */
package com.selnoren.scanner.engine;

import android.graphics.Rect;
import android.hardware.Camera;

import com.selnoren.scanner.App;
import com.selnoren.scanner.CameraParameters;

/**
 * 引擎用于计算图片尺寸以及边界像素。
 */
public class EngineMessager
{
	private static final String TAG = EngineMessager.class.getSimpleName();
	// 给定适用于预处理的尺寸的图片宽。高会根据相机设置的长宽比例计算。
	private static final int PRE_IMG_WIDTH = 320;
	// 由于上面的处理方式导致高不固定，设置最低值
	private static final int MIN_PRE_IMG_HEIGHT = 120;
	private static final int MAX_PRE_IMG_HEIGHT = 240;
	// 预览照片尺寸
	private int preImgW;
	private int preImgH;
	// 照相照片尺寸
	private int recImgW;
	private int recImgH;
	// 预览照片与区域像素的垂直与水平差
	private int pVGap;
	private int pHGap;
	// 照相照片与区域像素的垂直与水平差
	private int rVGap;
	private int rHGap;

	/**
	 * Created by the first getInstanse call and reused afterwards, so later changes to the camera
	 * parameters are not reflected.
	 */
	private static EngineMessager mInstanse;

	// 计算图片宽高的返回值
	public final static int COMPUTE_SIZE_SUC = 0;
	public final static int COMPUTE_SIZE_FAIL = -1;

	private EngineMessager()
	{
		dealCameraInfo();
	}

	public static EngineMessager getInstanse()
	{
		if (mInstanse == null)
		{
			mInstanse = new EngineMessager();
		}
		return mInstanse;
	}

	/**
	 * 计算预览的尺寸，同时计算预览时尺寸与区域的边界差。
	 */
	private void dealCameraInfo()
	{
		Camera.Size previewSize = App.get().getCameraParameters().getPreSize();

		computeImgSize(previewSize);
		// 照相照片尺寸，识别用的边界差按它计算
		recImgW = App.get().getCameraParameters().getReImgW();
		recImgH = App.get().getCameraParameters().getReImgH();

		computeImgBorder();
	}

	/**
	 * 按固定宽度和预览比例计算预览图片尺寸。
	 * @return COMPUTE_SIZE_SUC 或 COMPUTE_SIZE_FAIL
	 */
	private int computeImgSize(Camera.Size previewSize)
	{
		// Starts as failure; the size fields change only when the reduced height fits the range,
		// otherwise they keep their prior values.
		int suc = COMPUTE_SIZE_FAIL;
		if (previewSize != null)
		{
			int previewW = previewSize.width;
			int previewH = previewSize.height;

			// Example: a 1280x720 preview gives scale 4.0 and height round(720/4) = 180, inside
			// 120..240, so the preview image becomes 320x180; a 1280x1024 preview gives 256 and
			// fails.
			float scale = (float) previewW / (float) PRE_IMG_WIDTH;
			int temH = Math.round(((float) previewH / scale));
			if ((temH <= MAX_PRE_IMG_HEIGHT) && (temH >= MIN_PRE_IMG_HEIGHT))
			{
				preImgW = PRE_IMG_WIDTH;
				preImgH = temH;
				suc = COMPUTE_SIZE_SUC;
			}
		}

		return suc;
	}

	public int getPreImgW()
	{
		return preImgW;
	}

	public int getPreImgH()
	{
		return preImgH;
	}

	public int getRecImgW()
	{
		return recImgW;
	}

	public int getRecImgH()
	{
		return recImgH;
	}

	public int getpVGap()
	{
		return pVGap;
	}

	public int getpHGap()
	{
		return pHGap;
	}

	public int getrVGap()
	{
		return rVGap;
	}

	public int getrHGap()
	{
		return rHGap;
	}

	/**
	 * 根据相机实时返回的参数计算各种尺寸值。 用于初始化引擎。
	 */
	private void computeImgBorder()
	{
		CameraParameters cameraParameters = App.get().getCameraParameters();

		// 预览显示区域的长宽
		Rect pArea = cameraParameters.getPreArea();
		int pAreaW = pArea.right - pArea.left;
		int pAreaH = pArea.bottom - pArea.top;

		// 取景框的长宽
		Rect pfArea = cameraParameters.getPreFrame();
		int pfAreaW = pfArea.right - pfArea.left;
		int pfAreaH = pfArea.bottom - pfArea.top;

		// ** 1. 此值用于在预处理中判断是否将检测矩形画在界面上
		// 预览 : 取景框和显示区域大小的差
		int vdis = (pAreaH - pfAreaH) / 2;
		// Half the size difference per side, with integer division truncating: a 1280x720 area
		// with a 960x540 frame gives hdis 160 and vdis 90.
		int hdis = (pAreaW - pfAreaW) / 2;

		// 预览的照片与屏幕的按比例缩放
		int imgW = preImgW;
		int imgH = preImgH;
		// Scales the margins from display pixels into image pixels; with a 320x180 preview image
		// both scales are 0.25, so pHGap is 40 and pVGap is round(22.5) = 23.
		float xScale = (float) imgW / (float) pAreaW;
		float yScale = (float) imgH / (float) pAreaH;
		this.pHGap = Math.round((float) hdis * xScale);
		this.pVGap = Math.round((float) vdis * yScale);

		// 2.识别的用
		imgW = recImgW;
		imgH = recImgH;
		// The same display margins are scaled for the captured image; a 2560x1440 capture gives
		// scale 2, so rHGap is 320 and rVGap is 180.
		xScale = ((float) imgW / (float) pAreaW);
		yScale = ((float) imgH / (float) pAreaH);
		this.rHGap = Math.round((float) hdis * xScale);
		this.rVGap = Math.round((float) vdis * yScale);

	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("EngineMessager:").append("rec[(width=").append(recImgW)
				.append(",height=").append(recImgH).append("),(hGap=")
				.append(rHGap).append(",vGap=").append(rVGap).append(")]\n").append("pre[(width=")
				.append(preImgW).append(",height=").append(preImgH).append("),(hGap=").append(pHGap)
				.append(",vGap=").append(pVGap).append(")]");
		return sb.toString();
	}

}
