// Stand-in for the Alipay mobile secure pay client MobileSecurePayer (com.alipay). A billing stand-in
// that answers unpaid: every order is answered, through the caller's Handler with the caller's "what",
// by the result string resultStatus={4000};memo={...};result={} (4000 = payment failed; only 9000 is paid).
package com.alipay;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class MobileSecurePayer {
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		Log.i("MobileSecurePayer", "order not paid: " + orderInfo);
		callback.obtainMessage(what, "resultStatus={4000};memo={payment not made};result={}").sendToTarget();
		return true;
	}
}
