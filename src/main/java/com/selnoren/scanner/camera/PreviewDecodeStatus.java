/*
 * Keeps a process-wide record of recent per-frame corner-detection results and decides from it
 * when automatic capture may fire. Callers map detected corners into view coordinates with
 * getRealCoordsInView, classify them against the guide frame with verifyPoints, push a state code
 * through recordLastedState, then ask canShoot. cleanLastedStates resets the history.
 */
package com.selnoren.scanner.camera;

import android.graphics.PointF;
import android.graphics.Rect;

import com.selnoren.scanner.App;
import com.selnoren.scanner.engine.EngineMessager;
import com.selnoren.scanner.util.L;

/**
 * 
 * 主要提供是否可以启动自动拍照的服务
 * 
 * 用单例方式实现,大姿态,边界检测
 * 
 */

public class PreviewDecodeStatus {

	// 目前只涉及到超出边界 和 无问题 的情况
	private final String TAG = "PreviewDecodeStatus";

	public enum PosState {
		/** 毁于一旦，姿态不合法 */
		OUT,
		/** 完美，值得期待 */
		OK,
		/** 中规中矩 */
		NOTOK
	}

	/** 存储最近已经出现的解析状态 */
	private int[] mIArrlatestStates;

	// 记录的最近状态数量
	private static final int NUM_LASTED_STATES = 12;
	// 最近状态中OK的数量达到该值时可以拍照
	private static final int NUM_CAN_SHOOT = 7;

	public static final int STATE_CODE_NOTOK = 1;
	public static final int STATE_CODE_OK = 2;

	/**
	 * Tolerance of 16 dp converted to pixels, e.g. 48 px at density 3.
	 */
	private static final int PRE_RECT_OK_RANGE = (int) (16 * App.sDensity);

	private static final PreviewDecodeStatus uniqueInstance = new PreviewDecodeStatus();
	
	private PreviewDecodeStatus() {
		mIArrlatestStates = new int[NUM_LASTED_STATES];
	}
	
	public static PreviewDecodeStatus getInstance() {
		return uniqueInstance;
	}

	/**
	 * 
	 * 得到真正在手机预览区域的坐标
	 * 
	 */
	public PointF[] getRealCoordsInView(PointF[] pstPoints) {
		// The output has four slots, so at most four input points fit; each point is scaled by
		// preview-area size over engine image size, e.g. 1080/720 = 1.5 horizontally.
		PointF[] result = new PointF[4];
		Rect mCanPreviewArea = App.get().getCameraParameters().getPreArea();
		int hRealPreW = mCanPreviewArea.right - mCanPreviewArea.left;
		int vRealPreH = mCanPreviewArea.bottom - mCanPreviewArea.top;
		int hImgW = EngineMessager.getInstanse().getPreImgW();
		int vImgH = EngineMessager.getInstanse().getPreImgH();
		float hRatio = (float) hRealPreW / (float) hImgW;
		float vRatio = (float) vRealPreH / (float) vImgH;
		for (int i = 0; i < pstPoints.length; ++i) {
			result[i] = new PointF();
			result[i].x = pstPoints[i].x * hRatio;
			result[i].y = pstPoints[i].y * vRatio;
		}
		return result;
	}

	/** 验证最新得到的解析结果是否合法，得到姿态有关信息 */
	public PosState verifyPoints(PointF[] pnt, Rect PreFm) {
		PosState ret = PosState.NOTOK;

		// 判断是否为大姿态
		float lu_dValueX, lu_dValueY;
		float ru_dValueX, ru_dValueY;
		float rd_dValueX, rd_dValueY;
		float ld_dValueX, ld_dValueY;

		lu_dValueX = pnt[0].x - PreFm.left;
		lu_dValueY = pnt[0].y - PreFm.top;
		ru_dValueX = pnt[1].x - PreFm.right;
		ru_dValueY = pnt[1].y - PreFm.top;
		rd_dValueX = pnt[2].x - PreFm.right;
		rd_dValueY = pnt[2].y - PreFm.bottom;
		ld_dValueX = pnt[3].x - PreFm.left;
		ld_dValueY = pnt[3].y - PreFm.bottom;
		// OK when all four x offsets lie within tolerance of the frame's left/right edges, or all
		// four y offsets of its top/bottom edges; points are read as top-left, top-right,
		// bottom-right, bottom-left.
		if ((Math.abs(lu_dValueX) <= PRE_RECT_OK_RANGE
				&& Math.abs(ld_dValueX) <= PRE_RECT_OK_RANGE
				&& Math.abs(ru_dValueX) <= PRE_RECT_OK_RANGE && Math.abs(rd_dValueX) <= PRE_RECT_OK_RANGE)
				|| (Math.abs(lu_dValueY) <= PRE_RECT_OK_RANGE
						&& Math.abs(ru_dValueY) <= PRE_RECT_OK_RANGE
						&& Math.abs(rd_dValueY) <= PRE_RECT_OK_RANGE && Math.abs(ld_dValueY) <= PRE_RECT_OK_RANGE)) {
			ret = PosState.OK;
		}
		return ret;
	}

	/** 记录最近的状态点 */
	public void recordLastedState(int nState) {
		L.d(TAG, "add state ==> " + nState);
		// Zero marks an empty slot: until the last slot is filled the state goes into the first
		// empty one, then every entry shifts left and the newest lands at the end, keeping the
		// latest 12.
		if (mIArrlatestStates[NUM_LASTED_STATES - 1] == 0) {
			for (int i = 0; i < NUM_LASTED_STATES; ++i) {
				if (mIArrlatestStates[i] == 0) {
					mIArrlatestStates[i] = nState;
					break;
				}
			}
		} else {
			for (int i = 0; i < NUM_LASTED_STATES; ++i) {
				if (i == NUM_LASTED_STATES - 1)
					mIArrlatestStates[i] = nState;
				else
					mIArrlatestStates[i] = mIArrlatestStates[i + 1];
			}
		}
	}

	public boolean canShoot() {
		boolean bRet = false;
		int okNum = 0;
		for (int nstate : mIArrlatestStates) {

			if (nstate == STATE_CODE_OK)
				++okNum;
		}
		L.d(TAG, "okNum == " + okNum);
		// Capture is allowed once at least 7 of the 12 stored states are STATE_CODE_OK, in any
		// order.
		if (okNum >= NUM_CAN_SHOOT)
			bRet = true;
		return bRet;
	}

	/**
	 * Zeroing marks every slot empty, so recording restarts from index 0.
	 */
	public void cleanLastedStates() {
		for (int i = 0; i < mIArrlatestStates.length; ++i) {
			mIArrlatestStates[i] = 0;
		}
	}

}
