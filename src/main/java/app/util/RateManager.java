package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Offers to rate the app once it has been started n times, until the user rates it or says no.
 * The counts and answers persist in SharedPreferences.
 */
public class RateManager {
	private static final String FILE = "ratemanager";
	private final int n;
	private Context context = null;

	public RateManager(int n) {
		this.n = n;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static void add(Context context, String key) {
		SharedPreferences p = prefs(context);
		p.edit().putInt(key, p.getInt(key, 0) + 1).apply();
	}

	/**
	 * Counts a start and keeps the context for recordShare.
	 */
	public void onAppStart(Activity activity) {
		context = activity.getApplicationContext();
		add(context, "starts");
	}

	/**
	 * Counts a share; before onAppStart there is no context and nothing is counted.
	 */
	public void recordShare() {
		if (context != null) add(context, "shares");
	}

	public void markRated(Activity activity, boolean rated) {
		prefs(activity).edit().putBoolean("rated", rated).apply();
	}

	/**
	 * Shows the offer when it is due and returns true; otherwise returns false. Yes opens the
	 * store page and marks rated, no declines for good, maybe (or Back) starts the count again.
	 */
	public boolean showRateOffer(final Activity activity, int title, int icon, int question,
			int yes, int no, int maybe) {
		SharedPreferences p = prefs(activity);
		if (p.getBoolean("rated", false) || p.getBoolean("declined", false) || p.getInt("starts", 0) < n) {
			return false;
		}
		final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					markRated(activity, true);
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					} catch (ActivityNotFoundException e) {
						// no store app on this device
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					prefs(activity).edit().putBoolean("declined", true).apply();
				} else {
					prefs(activity).edit().putInt("starts", 0).apply();
				}
			}
		};
		new AlertDialog.Builder(activity)
				.setTitle(title).setIcon(icon).setMessage(question)
				.setPositiveButton(yes, answer).setNegativeButton(no, answer).setNeutralButton(maybe, answer)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						answer.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				})
				.show();
		return true;
	}
}
