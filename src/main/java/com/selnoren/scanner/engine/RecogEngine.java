/*
 * Wraps the native bcr library behind a lazily created single instance and guards most native
 * calls with its own state. engInit loads the recognition data and initialises the native side
 * once, recording success in isInit. Recognition by path or by JPEG bytes stores the native return
 * value in mRotate. The result, enhanced-image and reference-image getters call native code only
 * when the engine is initialised and mRotate is non-negative, and return null otherwise. engShut
 * releases the native side and resets both fields, so the next engInit initialises again.
 */
package com.selnoren.scanner.engine;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.Ref_Img_Data;

/**
 * JNI封装的识别引擎。
 */
public class RecogEngine
{
	private static final String TAG = RecogEngine.class.getSimpleName();

	static {
		System.loadLibrary("bcr");
	}

	private static RecogEngine mREgine = null;

	private boolean isInit = false;

	/**
	 * Holds -1 until a recognition call runs, and again after engShut; any negative value blocks
	 * the result getters.
	 */
	private int mRotate = -1;

	private RecogEngine()
	{
	}

	public static final RecogEngine getInstance()
	{
		if (mREgine == null)
			mREgine = new RecogEngine();
		return mREgine;
	}

	/**
	 * 停止识别
	 */
	public void engShut()
	{
		// release runs only after a successful init, but both fields are reset either way.
		if (isInit)
			release();
		isInit = false;

		mRotate = -1;
	}

	/**
	 * 初始化时需要将原图以及处理过程中本来就要计算的东西都一并得到。
	 * 
	 * @param recImgW
	 * @param recImgH
	 * @param vGap
	 * @param hGap
	 * @return
	 */
	public boolean engInit(int recImgW, int recImgH, int vGap, int hGap)
	{
		L.d(TAG, "recImgW=" + recImgW + ";recImgH=" + recImgH + ";vGap=" + vGap + ";hGap=" + hGap);
		// A second call returns true without re-initialising, so new sizes or gaps are ignored
		// until engShut.
		if (isInit)
		{
			L.d(TAG, "engine is already inited");
			return true;
		}
		// Called before the native init, which receives Constants.RECOG_DATA_PATH as its data
		// path.
		App.get().checkAndLoadData();
		isInit = init(recImgW, recImgH, vGap, hGap, Constants.RECOG_DATA_PATH);
		return isInit;

	}

	/**
	 * 初始化是否成功
	 * 
	 * @return boolean
	 */
	public boolean isInit()
	{
		return isInit;
	}

	/**
	 * 按图片路径识别
	 * 
	 * @param imgpath
	 */
	public void recogImgByPath(String imgpath)
	{
		// Without initialisation nothing runs, and mRotate keeps its previous value.
		if (isInit)
			this.mRotate = recognizeByPath(imgpath);
	}

	public void recogImgByJpg(byte[] imgData)
	{
		if (isInit)
			this.mRotate = recognizeByJpg(imgData);
	}

	/**
	 * 获得增强后的图像
	 */
	public Ref_Img_Data getEnImg()
	{
		if (isInit && mRotate >= 0)
			return getEnhancedImg();
		else
			return null;
	}

	/**
	 * 获得识别结果
	 */
	public String getRecResult()
	{
		if (isInit && mRotate >= 0)
			return getResult();
		else
			return null;
	}

	/**
	 * 获得进度
	 */
	public int getRecProgress()
	{
		// Reports 0 while not initialised.
		if (isInit)
			return getProgress();
		else
			return 0;
	}

	public int getRotate()
	{
		return mRotate;
	}

	public void getEnhanceImg(byte[] arr, int width, int height, float[] corners)
	{
		getEhanceImg(arr, width, height, corners);
		L.d(TAG, "getEnhanceImg: " + width + "," + height);
	}

	/**
	 * Needs only initialisation, not a prior recognition.
	 */
	public String getRecCorners(byte[] arr, int width, int height)
	{
		if (isInit)
			return getCorners(arr, width, height);
		else
			return null;
	}

	// ----------封装以约束JNI------------------------------------------

	/**
	 * 这次将包含的信息从名片尺寸变为图片尺寸，使其能够被其他API使用。
	 * 这些信息可以让BCREngine内部处理时确定最终结果的大小。
	 * 
	 * @param recImgW
	 * @param recImgH
	 * @param vGap
	 * @param hGap 传进来的尺寸已经是被处理过得尺寸。
	 * @param dataPath
	 * @return
	 */
	private final native boolean init(int recImgW, int recImgH, int vGap, int hGap, String dataPath);

	private final native void release();

	/**
	 * 以Path略过Bitmap此处代码
	 * 
	 * @param imgpath
	 * @return
	 */
	private final native int recognizeByPath(String imgpath);

	/**
	 * 识别Jpg数据
	 * 
	 * @param imgData
	 *            : 单字节图片数据。
	 * @return
	 */
	private final native int recognizeByJpg(byte[] imgData);

	private final native int getProgress();

	private final native String getResult();

	private final native Ref_Img_Data getEnhancedImg();

	// 获取增强图像
	private native void getEhanceImg(byte[] arr, int preW, int preH, float[] crops);

	// 获取识别出来的角点
	private native String getCorners(byte[] arr, int preW, int preH);

	private final native Ref_Img_Data[] getRefeRawImg();

	public Ref_Img_Data[] getRefeImg()
	{
		if (isInit && mRotate >= 0)
			return getRefeRawImg();
		else
			return null;
	}

}
