// Stand-in for the Umeng feedback SDK's UMFeedbackService (com.umeng.fb). Plain: there is no feedback
// server, so no reply ever arrives and no feedback screen is opened; a request to open it is logged and
// counted in opened.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	/** How often the feedback screen was asked for. */
	public static int opened;

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		opened++;
		Log.i("UMFeedbackService", "feedback screen not available");
	}
}
