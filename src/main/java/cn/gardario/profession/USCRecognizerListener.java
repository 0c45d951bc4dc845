package cn.gardario.profession;

import cn.gardario.common.USCError;

import java.util.ArrayList;

/**
 * Set to receive callback information.
 *
 */
public interface USCRecognizerListener {
	/**
	 * called when the recognition ends.
	 */
	public void onEnd(USCError error);

	/**
	 * called when the recording starts.
	 */
	public void onRecognizerStart();

	/**
	 * Recording data stream, this callback will return the data when the recording stops.
	 *
	 * @param bytes
	 *            the recording data.
	 */
	public void onRecordingStop(ArrayList bytes);

	/**
	 * Get the recognition results, callback will be called many times. Not necessarily called only once.
	 *
	 * @param result
	 *            the recognition result.
	 * @param isLast
	 *            whether it is the last result of a recognition.
	 */
	public void onResult(String result, boolean isLast);

	/**
	 * Update the volume of recording.
	 *
	 * @param volume
	 *            the level of the data recorded.
	 */
	public void onUpdateVolumn(double volume);

	/**
	 * Callback the result of uploading user data.
	 */
	public void onUploadUserData(USCError error);

	/**
	 * Callback if no voice is received after calling start().
	 */
	public void onVADTimeout();
}
