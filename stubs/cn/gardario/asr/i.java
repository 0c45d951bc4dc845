// Stand-in for the USC speech SDK's engine listener interface cn.gardario.asr.i, which the first
// commit's cn.gardario.profession.USCRecognizer implements. Calls arrive on the main thread.
package cn.gardario.asr;

import java.util.ArrayList;

public interface i {
	void onRecordingStart();

	void onUpdateVolumn(double volume);

	void onVADTimeout();

	/** the recorded chunks (byte[]) when recording data is enabled, else empty */
	void onRecordingStop(ArrayList bytes);

	void onResult(String result, boolean isLast);

	/** error 0 = none; see b.c(int) */
	void onEnd(int error);

	void onCancel();

	void onUploadUserData(int error);
}
