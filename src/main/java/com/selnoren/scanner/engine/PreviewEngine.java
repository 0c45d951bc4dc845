/*
 * Wraps the native preEngine library behind a lazily created single instance, and the library is
 * loaded when the class is first initialised. Raw preview bytes and their size pass through
 * handlePreImg to native analysis, which returns its result as a string. releaseEngine forwards to
 * the native release.
 */
package com.selnoren.scanner.engine;

/**
 * JNI封装的预览引擎。
 */
public class PreviewEngine
{
	private static final String TAG = PreviewEngine.class.getSimpleName();

	static {
		System.loadLibrary("preEngine");
	}

	private static PreviewEngine mPEngine = null;

	private PreviewEngine()
	{
	}

	public static final PreviewEngine getInstance()
	{
		if (mPEngine == null)
			mPEngine = new PreviewEngine();

		return mPEngine;
	}

	/**
	 * 最后别忘了
	 */
	public void releaseEngine()
	{
		release();
	}

	private final native boolean init(int preW, int preH, int vGap, int hGap);

	private final native void release();
	
	/**
	 *  原始预览照片数据只有在这里进行处理
	 * @param preData
	 */
	public String handlePreImg(byte[] preData, int preW, int preH){
		return analysePreviewImg(preData, preW, preH);
	}
	
	/**
	 * 传递原始未处理的照片数据给预览
	 * @param preData
	 * @param preW
	 * @param preH
	 */
	private final native String analysePreviewImg(byte[] preData, int preW, int preH);
}
