// Stand-in for China Mobile MM billing SDK's Purchase (mm.purchasesdk). A billing stand-in that answers
// unpaid: initialisation succeeds, every order fails with BILL_FAILED and no order id. Answers arrive on
// the main thread.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int BILL_FAILED = 401;

	private static final Purchase INSTANCE = new Purchase();
	private final Handler main = new Handler(Looper.getMainLooper());

	public static Purchase getInstance() {
		return INSTANCE;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void enableCache(boolean enable) {
	}

	public void init(Context context, final OnPurchaseListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public void order(Context context, String payCode, final OnPurchaseListener listener) {
		Log.i("Purchase", "order " + payCode + ": not paid");
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(BILL_FAILED, null);
			}
		});
	}
}
