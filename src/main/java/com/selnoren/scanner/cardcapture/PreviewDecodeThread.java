/*
 * Background thread with its own looper, whose handler is built inside run; a latch lets callers
 * on other threads wait until that handler exists.
 */
package com.selnoren.scanner.cardcapture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * 预览解码
 */
public class PreviewDecodeThread extends Thread
{
	private Handler mHandler;
	private final CountDownLatch mHandlerInitLatch;
	private WeakReference<Activity> weakReferenceActivity;

	PreviewDecodeThread(PreviewActivity activity)
	{
		weakReferenceActivity = new WeakReference<Activity>(activity);

		mHandlerInitLatch = new CountDownLatch(1);
	}

	Handler getHandler()
	{
		try
		{
			// Blocks until run has created the handler; an interrupt before then, or an activity
			// already gone when run started, yields null.
			mHandlerInitLatch.await();
		}
		catch (InterruptedException ie)
		{
			// continue
		}

		return mHandler;
	}

	@Override
	public void run()
	{
		Looper.prepare();

		if (null != weakReferenceActivity.get())
		{
			mHandler = new PreviewDecodeHandler((PreviewActivity) weakReferenceActivity.get());
		}

		// Counted down even when no handler was made, so waiting callers are released.
		mHandlerInitLatch.countDown();

		Looper.loop();
	}
}
