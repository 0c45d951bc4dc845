// Stand-in for the Alipay mobile secure pay helper MobileSecurePayHelper (com.alipay), which checks that
// the Alipay secure-pay plugin is installed. The stand-in payer (MobileSecurePayer) is always present.
package com.alipay;

import android.app.Activity;

public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Activity activity) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
