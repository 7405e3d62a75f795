package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent answer and the "noads01" purchase, kept in one SharedPreferences file.
 */
public class AdsPrefs {
	private static final String FILE = "adsprefs";
	private static final String CONSENT = "consent";
	private static final String NO_ADS = "noads01";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Opens the file early, so that Android reads it from disk before the first call needs it.
	 */
	public static void init(Context context) {
		prefs(context);
	}

	/**
	 * True once the consent form has been answered, either way.
	 */
	public static boolean isConsentGiven(Context context) {
		return prefs(context).contains(CONSENT);
	}

	/**
	 * Stores the consent form's answer.
	 */
	public static void setConsent(Context context, boolean allowed) {
		prefs(context).edit().putBoolean(CONSENT, allowed).apply();
	}

	/**
	 * Shows the consent form, whether or not it was answered before.
	 */
	public static void askConsent(Activity activity) {
		new ConsentManager().showConsent(activity, ConsentManager.ConsentMode.YES_FORCED);
	}

	public static boolean isAdsRemoved(Context context) {
		return prefs(context).getBoolean(NO_ADS, false);
	}

	public static void setAdsRemoved(Context context) {
		prefs(context).edit().putBoolean(NO_ADS, true).apply();
	}
}
