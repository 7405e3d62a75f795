// Stands in for the app store's billing service (the in-app purchase "noads01").
package app.util;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Nothing is paid here: a product counts as owned only after a test's call to setOwnedForTest.
 */
public class BillingHelper {
	private static final Set<String> owned = new HashSet<>();
	private BillingListener listener;

	public interface BillingListener {
		void onPurchased();
		boolean isAdsRemoved();
	}

	public BillingHelper(Activity activity, BillingListener listener) {
		this.listener = listener;
	}

	/**
	 * For tests only: marks a product as bought or not.
	 */
	public static synchronized void setOwnedForTest(String product, boolean isOwned) {
		if (isOwned) owned.add(product); else owned.remove(product);
	}

	private static synchronized boolean isOwned(String product) {
		return owned.contains(product);
	}

	/**
	 * Connects and, as the store does, restores the product if it is owned.
	 */
	public void setup(String product) {
		queryPurchase(product, false);
	}

	/**
	 * Calls onPurchased when the product is owned and the listener has not recorded it yet (or
	 * always, with force).
	 */
	public void queryPurchase(String product, boolean force) {
		if (listener != null && isOwned(product) && (force || !listener.isAdsRemoved())) {
			listener.onPurchased();
		}
	}

	public void release() {
		listener = null;
	}
}
