// Stands in for the ad network's interstitial ads, shown before a save or a share.
package app.util;

import android.app.Activity;

public class AdsHelper {
	/**
	 * Would load an ad for this screen; no ad is loaded.
	 */
	public static void prepare(Activity activity) {
	}

	/**
	 * Would show the loaded ad; there is none, so nothing shows.
	 */
	public static void flush() {
	}
}
