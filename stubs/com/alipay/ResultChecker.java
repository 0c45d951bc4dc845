// Stand-in for the Alipay mobile secure pay helper ResultChecker (com.alipay), which verifies the
// signature of a payment result. The stand-in accepts no payment signature: a result carrying a sign
// fails (SIGN_FAILED); one without (the stand-in payer's unpaid answers) has nothing to check (NO_SIGN).
package com.alipay;

public class ResultChecker {
	public static final int NO_SIGN = 0;
	public static final int SIGN_FAILED = 1;

	private final String result;

	public ResultChecker(String result) {
		this.result = result;
	}

	public int checkSign() {
		return result != null && result.contains("sign=") ? SIGN_FAILED : NO_SIGN;
	}
}
