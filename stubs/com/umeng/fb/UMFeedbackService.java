// Stand-in for the Umeng feedback SDK's UMFeedbackService (com.umeng.fb). Plain: there is no feedback
// server, so no reply ever arrives and the feedback screen is not opened (only logged).
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Log.i("UMFeedbackService", "feedback screen not available");
	}
}
