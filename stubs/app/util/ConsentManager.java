// Stands in for the ad network's consent form, which asks the user before ads are personalised.
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorreza.textt1.R;

public class ConsentManager {
	public enum ConsentMode { IF_REQUIRED, YES_FORCED }

	/**
	 * True while no answer is stored.
	 */
	public boolean needsConsent(Activity activity) {
		return !AdsPrefs.isConsentGiven(activity);
	}

	/**
	 * Shows a two-button form when forced, or when required and no answer is stored yet, and
	 * stores the answer. Only a button closes it.
	 */
	public void showConsent(final Activity activity, ConsentMode mode) {
		if (mode == ConsentMode.IF_REQUIRED && !needsConsent(activity)) return;
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AdsPrefs.setConsent(activity, which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.consent_title).setMessage(R.string.consent_text)
				.setPositiveButton(R.string.consent_allow, answer)
				.setNegativeButton(R.string.consent_deny, answer)
				.setCancelable(false).show();
	}
}
