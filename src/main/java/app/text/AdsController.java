/*
 * Wraps a BillingHelper for the single product "noads01". init sets it up with a listener that
 * records a purchase in AdsPrefs and sends message 1 to the optional handler, while checkNoAds and
 * dispose do nothing until init has run.
 */
package app.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import app.util.AdsPrefs;
import app.util.BillingHelper;

public class AdsController {
	private BillingHelper billing = null;

	public void checkNoAds() {
		if (billing != null) {
			billing.queryPurchase("noads01", false);
		}
	}

	public void init(final Activity activity, final Handler handler, boolean checkDate) {
		billing = new BillingHelper(activity, new BillingHelper.BillingListener() {
			public void onPurchased() {
				AdsPrefs.setAdsRemoved(activity);
				if (handler != null) handler.sendEmptyMessage(1);
			}
			public boolean isAdsRemoved() {
				return AdsPrefs.isAdsRemoved(activity);
			}
		});
		billing.setup("noads01");
	}

    public void dispose() {
		if (billing != null) {
			billing.release();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
