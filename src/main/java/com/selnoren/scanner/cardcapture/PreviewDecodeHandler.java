/*
 * Runs on the decode thread and turns each preview frame into a reply to the preview activity's
 * handler. A decodepreview message carries the frame bytes, which the preview engine processes
 * using the stored preview size. A result that parses is posted as decode_preview_succeeded;
 * anything else is posted as decode_preview_fail. A quit message stops the thread's looper and
 * makes the handler ignore later messages.
 */
package com.selnoren.scanner.cardcapture;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.engine.PreviewEngine;
import com.selnoren.scanner.util.JsonTool;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PreviewResult;

import java.lang.ref.WeakReference;

/**
 * 预览解码
 */
public class PreviewDecodeHandler extends Handler
{
	private static final String TAG = PreviewDecodeHandler.class.getSimpleName();

	private WeakReference<PreviewActivity> weakReferenceActivity;
	/**
	 * Cleared by quit; from then on handleMessage drops every message, including frames still
	 * queued.
	 */
	private boolean isRunning = true;

	public PreviewDecodeHandler(PreviewActivity activity)
	{
		weakReferenceActivity = new WeakReference<PreviewActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (!isRunning)
		{
			// Ignore messages after quit
			return;
		}

		switch (msg.what)
		{
			case R.id.decodepreview:
			{
				byte[] data = (byte[]) msg.obj;
				decode(data);
				break;
			}
			case R.id.quit:
			{
                isRunning = false;
				// Ending the looper lets the decode thread's run method return, which is what the
				// join in the activity handler waits for.
				Looper.myLooper().quit();
				break;
			}
		}
	}

	/**
	 * 预览解码
	 */
	private void decode(final byte[] data)
    {
		// If the activity or its handler is gone, no reply is posted at all.
		if (null != weakReferenceActivity.get())
		{
			final PreviewActivity activity = weakReferenceActivity.get();
			Handler handler = activity.getHandler();
            if (null != handler)
            {
                boolean bSucc = false;
                PreviewResult previewResult = null;

                Camera.Size size = App.get().getCameraParameters().getPreSize();
                // Null frame data or a missing preview size counts as a failure, as do a null
                // engine result and a string that does not parse.
                if (data != null && size != null)
                {
                    String originStr = PreviewEngine.getInstance().handlePreImg(data, size.width, size.height);
                    if (null != originStr)
                    {
                        previewResult = JsonTool.parsePreResult(originStr);
                        if (null != previewResult)
                        {
                            bSucc = true;
                        }
                    }
                }

                if (bSucc)
                {
                    // The parsed result rides in obj, which the activity handler casts back to
                    // PreviewResult.
                    Message message = Message.obtain(handler, R.id.decode_preview_succeeded, previewResult);
                    message.sendToTarget();
                    L.d(TAG, "decode succ");
                }
                else
                {
                    L.d(TAG, "decode fail");
                    Message message = Message.obtain(handler, R.id.decode_preview_fail);
                    message.sendToTarget();
                }
            }
		}
	}
}
