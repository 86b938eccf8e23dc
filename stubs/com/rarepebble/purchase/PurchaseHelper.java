// Stand-in for the in-app billing service, which is not part of this code and is not rebuilt.
// It reports every purchase as unpaid; only a test's own call to setPurchased changes that.
package com.rarepebble.purchase;

import android.content.Context;

public class PurchaseHelper {
	public interface PurchaseListener {
		void onPurchaseStatus(boolean hasPurchased);
	}

	private static boolean purchased = false;

	/** For tests only: the purchase status that registerListener reports from now on. */
	public static void setPurchased(boolean hasPurchased) {
		purchased = hasPurchased;
	}

	public static void registerListener(Context context, PurchaseListener listener) {
		listener.onPurchaseStatus(purchased);
	}
}
