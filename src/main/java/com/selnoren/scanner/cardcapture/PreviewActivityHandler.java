/*
 * Runs the preview screen's capture loop: it owns a background decode thread, asks the camera to
 * send preview frames to that thread, and reacts to the decode outcomes and picture results that
 * come back to it as messages. Failed or rejected decodes and failed shots each request a new
 * frame, so decoding repeats until a result is handled or a picture is taken. The activity is held
 * weakly, and each step that needs it is skipped once it is gone. quitSynchronously stops the
 * preview and ends the decode thread.
 */
package com.selnoren.scanner.cardcapture;

import android.os.Handler;
import android.os.Message;

import com.selnoren.scanner.R;
import com.selnoren.scanner.camera.CameraManager;
import com.selnoren.scanner.track.IEvent;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PreviewResult;

import java.lang.ref.WeakReference;

/**
 * This class handles all the messaging which comprises the state machine for preview activity.
 */
public final class PreviewActivityHandler extends Handler implements IEvent
{
    private static final String TAG = PreviewActivityHandler.class.getSimpleName();

    /**
     * Weak so that queued messages do not keep a finished activity alive; it is read with get()
     * and null-checked at each use.
     */
    private WeakReference<PreviewActivity> weakReferenceActivity;
    private CameraManager mCameraManager;
    private final PreviewDecodeThread mDecodeThread;

    public PreviewActivityHandler(PreviewActivity activity, CameraManager cameraManager)
    {
        L.d(TAG, "PreviewActivityHandler is created");

        weakReferenceActivity = new WeakReference<PreviewActivity>(activity);
        mCameraManager = cameraManager;

        // Start decode thread
        mDecodeThread = new PreviewDecodeThread(activity);
        // The thread must be running before getHandler is called below, because getHandler waits
        // on a latch that only the thread's run method releases.
        mDecodeThread.start();

        // Preview is started before the first frame request, which targets the decode thread's
        // handler with the decodepreview code.
        mCameraManager.startPreview();

        // Try to decode preview
        mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(),
                R.id.decodepreview);
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            case R.id.take_picture:
            {
                L.d(TAG, "take_picture");
                // Pending focus and success messages are dropped so that a queued decode result is
                // not handled after the shot has begun.
                removeMessages(R.id.auto_focus);
                removeMessages(R.id.decode_preview_succeeded);

                // An arg1 of 1 passes false to checkFocusAndTakePicture; any other value,
                // including the default 0, passes true.
                if (message.arg1 == 1)
                {
                    mCameraManager.checkFocusAndTakePicture(this, false);
                }
                else
                {
                    mCameraManager.checkFocusAndTakePicture(this, true);
                }
                break;
            }
            case R.id.take_picture_suc:
            {
                L.d(TAG, "take_picture_suc");
                // Nothing runs here once the activity has been collected.
                if (null != weakReferenceActivity.get())
                {
                    weakReferenceActivity.get().refreshPreviewSurface();
                    weakReferenceActivity.get().startDealCard();
                }
                break;
            }
            case R.id.take_picture_fail:
            {
                L.d(TAG, "take_picture_fail");
                // The user gets a toast, the activity returns to its preview state, and a new
                // frame is requested so decoding resumes.
                Common.shortToast(R.string.preview_notalign_before_takepic);
                if (null != weakReferenceActivity.get())
                {
                    weakReferenceActivity.get().regainPreviewState();
                }
                // 通知预览线程继续解码
                mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decodepreview);
                break;
            }
            case R.id.preview_pic_notok:
            {
                L.d(TAG, "preview_pic_notok");
                // 通知预览线程继续解码
                mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decodepreview);
                break;
            }
            case R.id.decode_preview_succeeded:
            {
                L.d(TAG, "decode_preview_succeeded");
                // message.obj carries the PreviewResult built by the decode handler; this branch
                // requests no new frame.
                if (null != weakReferenceActivity.get() && null != message)
                {
                    weakReferenceActivity.get().handlePreviewResult((PreviewResult) message.obj);
                }
                break;
            }
            case R.id.decode_preview_fail:
            {
                L.d(TAG, "decode_preview_fail");
                // On a failed decode the overlay is refreshed and another frame is requested,
                // which keeps the loop going.
                if (null != weakReferenceActivity.get())
                {
                    weakReferenceActivity.get().refreshPreviewSurface();
                }
                // 通知预览线程继续解码
                mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), R.id.decodepreview);
                break;
            }
            case R.id.auto_focus:
            {
                L.d(TAG, "auto_focus");
                mCameraManager.requestFocus();
                break;
            }
        }
    }

    /**
     * Blocks the caller until the decode thread has exited. Pending messages of every code this
     * handler handles are removed first, so nothing queued runs after the camera preview stops.
     */
    public void quitSynchronously()
    {
        L.d(TAG, "quitSynchronously");
        removeMessages(R.id.auto_focus);
        removeMessages(R.id.take_picture);
        removeMessages(R.id.decode_preview_succeeded);
        removeMessages(R.id.decode_preview_fail);
        removeMessages(R.id.preview_pic_notok);
        removeMessages(R.id.take_picture_suc);
        removeMessages(R.id.take_picture_fail);

        mCameraManager.stopPreview();
        // The quit message makes the decode handler stop its looper, which lets the thread's run
        // method return so that join can finish.
        Message quit = Message.obtain(mDecodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        boolean retry = true;
        // Interrupts are swallowed and join is retried, so this returns only after the decode
        // thread has ended.
        while (retry)
        {
            try
            {
                // Wait until the decode thread has finished
                mDecodeThread.join();
                retry = false;
            }
            catch (InterruptedException e)
            {
                // continue
            }
        }
    }
}
