// Stand-in for China Mobile MM billing SDK's OnPurchaseListener (mm.purchasesdk).
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onBeforeApply();

	void onAfterApply();

	void onBeforeDownload();

	void onAfterDownload();

	void onInitFinish(int code);

	/** 102/104 with an "OrderId" in the map mean paid; anything else is a failure. */
	void onBillingFinish(int code, HashMap map);

	void onQueryFinish(int code, HashMap map);
}
