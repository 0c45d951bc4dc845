package com.selnoren.scanner.cardcapture;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, with what it leaves out of a device: the picture it takes is the JPEG of
 * the card in front of it (Scan.aim) and ends the preview, an autofocus run ends (successfully) a
 * moment later, and it counts the preview frames asked for.
 * Registered for all tests in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowCardCamera extends ShadowCamera {

	/** The JPEG the camera takes; null: Robolectric's empty picture. */
	static byte[] picture;
	/** The camera last started previewing. */
	public static ShadowCardCamera current;

	@RealObject
	private Camera camera;
	/** How many preview frames the program has asked for. */
	public int frameRequests;

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		current = this;
	}

	@Implementation
	@Override
	protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
		super.setOneShotPreviewCallback(cb);
		if (cb != null) {
			frameRequests++;
		}
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasRequestedAutoFocus()) {
					invokeAutoFocusCallback(true, camera);
				}
			}
		});
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (picture == null) {
			super.takePicture(shutter, raw, jpeg);
			return;
		}
		if (shutter != null) {
			shutter.onShutter();
		}
		// As on a device, taking a picture ends the preview.
		super.stopPreview();
		if (jpeg != null) {
			jpeg.onPictureTaken(picture.clone(), camera);
		}
	}

	public Camera camera() {
		return camera;
	}
}
