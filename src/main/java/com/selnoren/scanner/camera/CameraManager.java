package com.selnoren.scanner.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.selnoren.scanner.App;
import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.CameraUtil;
import com.selnoren.scanner.util.L;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 */
public final class CameraManager {

	private static final String TAG = "CameraManager";

	/** 控制Camera硬件资源的接口 */
	private Camera mCameraDevice;
	private final CameraConfigureManager mConfigManager;
	private final PreviewCallback mPreviewCallback;
	private final AutoFocusCallback mAutoFocusCallback;

	private boolean bPreviewing;
	private ThreadPoolExecutor mExecutor;
	private LinkedBlockingQueue<Runnable> mBlockingQueue;
	private AtomicBoolean mABoolFocusing = new AtomicBoolean(false);

	/**
	 * Opens the camera right away and throws IOException if none is obtained. The configuration
	 * computed here is reused by every openDriver call.
	 */
	public CameraManager(Context context, Rect canPreArea) throws IOException {
		L.d(TAG, "open camera in CameraManager!");
		mCameraDevice = CameraUtil.getCameraInstance();

		if (mCameraDevice == null) {
			throw new IOException();
		}

		mConfigManager = new CameraConfigureManager(context, canPreArea,
				mCameraDevice.getParameters());

		mPreviewCallback = new PreviewCallback();
		mAutoFocusCallback = new AutoFocusCallback();

		// One worker and a one-slot queue. At most one check runs and one waits. A further
		// checkFocusAndTakePicture call is rejected by the executor and only logged.
		mBlockingQueue = new LinkedBlockingQueue<Runnable>(1);
		mExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.MILLISECONDS,
				mBlockingQueue);
		mExecutor.allowCoreThreadTimeOut(true);

	}

	/**
	 * Opens the CameraDevice driver and initializes the hardware parameters.
	 * 
	 * @param holder
	 *            The surface object which the camera will draw preview frames
	 *            into.
	 * @throws IOException
	 *             Indicates the camera driver failed to open.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		L.d(TAG, "openDriver");
		// Reopens the camera after closeDriver. The settings still come from the values computed
		// at construction.
		if (mCameraDevice == null) {
			mCameraDevice = CameraUtil.getCameraInstance();

			if (mCameraDevice == null) {
				throw new IOException();
			}

		}

		mCameraDevice.setPreviewDisplay(holder);

		mConfigManager.setParameters(mCameraDevice);
	}

	/** Closes the camera driver if still in use. */
	public void closeDriver() {
		L.d(TAG, "closeDriver");
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
			mABoolFocusing.set(false);
		}
	}

	/**
	 * Asks the CameraDevice hardware to begin drawing preview frames to the
	 * screen.
	 */
	public void startPreview() {
		L.d(TAG, "startPreview");
		Camera theCamera = mCameraDevice;
		if (theCamera != null && !bPreviewing) {
			theCamera.startPreview();
			bPreviewing = true;
		}
	}

	/** Tells the CameraDevice to stop drawing preview frames. */
	public void stopPreview() {
		L.d(TAG, "stopPreview");
		if (mCameraDevice != null && bPreviewing) {
			// Detaches the one-shot callback and both handlers so no late frame or focus result is
			// posted.
			mCameraDevice.setOneShotPreviewCallback(null);
			mCameraDevice.stopPreview();

			mPreviewCallback.setHandler(null, 0);
			mAutoFocusCallback.setHandler(null, 0);
			bPreviewing = false;
			mABoolFocusing.set(false);
		}
	}

	/**
	 * Asks the CameraDevice hardware to send us a single frame preview, using a
	 * callback.
	 * 
	 * @param handler
	 *            The handler to send the message to.
	 * @param message
	 *            The what field of the message to be sent.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		L.d(TAG, "requestPreviewFrame");

		Camera theCamera = mCameraDevice;

		if (theCamera != null && bPreviewing) {
			mPreviewCallback.setHandler(handler, message);
			theCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/** 手动调用自动对焦 */
	public void requestFocus() {
		// mABoolFocusing blocks overlapping focus calls. It is cleared in the callback, when
		// autoFocus throws, or when focus is cancelled, the preview stops or the driver closes.
		if (mCameraDevice != null && bPreviewing && !mABoolFocusing.get()
				&& App.get().getCameraParameters().getCanAutoFocus()) {

			try {
				mABoolFocusing.set(true);
				mCameraDevice.autoFocus(new AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						mABoolFocusing.set(false);

					}
				});
			} catch (Exception e) {
				mABoolFocusing.set(false);
			}
		}
	}

	public void checkFocusAndTakePicture(final Handler handler,
			final Boolean bAutoCapture) {
		try {
			mExecutor.execute(new Thread() {
				public void run() {
					// Polls every 300 ms until a manual focus finishes, then runs the capture on
					// the handler's thread. A null handler means no picture is taken.
					while (mABoolFocusing.get()) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 拍照并且处理
								requestFocusBeforeTakePicture(handler,
										bAutoCapture);
							}
						});
					}
				}
			});
		} catch (Exception e) {
			L.d("checkFocusAndTakePicture", e.toString());
		}
	}

	/**
	 * 
	 * 拍照瞬间进行对焦，回调拍照。
	 * 
	 */
	private void requestFocusBeforeTakePicture(final Handler handler,
			final Boolean bAutoCapture) {
		L.d(TAG, "requestFocusBeforeTakePicture");
		if (handler != null && mCameraDevice != null && bPreviewing) {

			// Focuses just before capture only for auto capture on focus-capable cameras. The
			// picture is taken whether or not focus succeeded. If autoFocus throws, no picture is
			// taken.
			if (bAutoCapture && App.get().getCameraParameters().getCanAutoFocus()) {
				try {
					mCameraDevice.autoFocus(new AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean focusSuc, Camera camera) {
							takePicture(handler);
						}
					});
				} catch (RuntimeException re) {
					L.w(TAG, "Unexpected exception while focusing:"
							+ re.getLocalizedMessage());
				}
			} else {
				takePicture(handler);
			}
		}
	}

	/** 拍照！ */
	private void takePicture(final Handler handler) {
		// Set before capture because takePicture stops the preview. startPreview must be called
		// again afterwards.
		bPreviewing = false;
		L.d(TAG, "take_picture");
		mCameraDevice.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// 封装消息，通知handler处理拍下的数据
				L.d(TAG, "PictureCallback");
				Message msg = handler.obtainMessage(R.id.take_picture_suc);
				// The image bytes travel through DataTruck, not the message, so the handler must
				// read them from there.
				DataTruck.get().setCapImgData(data);// 将拍下的data放到一个单例中
				handler.sendMessage(msg);
			}
		});
	}

	/* 查看可不可以设置Flash模式 */
	public boolean isFlashModesSupported() {
		if (mCameraDevice != null) {
			Camera.Parameters param = mCameraDevice.getParameters();
			if (param.getSupportedFlashModes() != null) {
				return true;
			}
		}
		return false;
	}

	/** 设置Flash模式 */
	public boolean setFlashMod(String flashModeString) {

		if (mCameraDevice != null) {
			Camera.Parameters param = mCameraDevice.getParameters();

			if (param.getSupportedFlashModes() != null
					&& param.getSupportedFlashModes().contains(flashModeString)) {
				// 先切换为关闭，再设置目标模式
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCameraDevice.setParameters(param);
				param.setFlashMode(flashModeString);
				mCameraDevice.setParameters(param);

				return true;
			}
		}
		return false;
	}

	public void cancelFocus() {
		mCameraDevice.cancelAutoFocus();
		mABoolFocusing.set(false);
	}
}
