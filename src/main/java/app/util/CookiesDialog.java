package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The cookies and ads notice, over a layout with a text and three buttons: the privacy policy
 * page, the consent form again, and close.
 */
public class CookiesDialog {
	private final Activity activity;
	private final int layout;
	private final int[] buttonIds;
	private int buttonCount = 3;
	private String policyUrl = null;

	/**
	 * The notice's text, textId, is the layout's own and is shown as it is.
	 */
	public CookiesDialog(Activity activity, int layout, int textId, int button1Id, int button2Id, int button3Id) {
		this.activity = activity;
		this.layout = layout;
		buttonIds = new int[] {button1Id, button2Id, button3Id};
	}

	/**
	 * Shows the first count buttons and hides the others.
	 */
	public CookiesDialog setButtonCount(int count) {
		buttonCount = count;
		return this;
	}

	public CookiesDialog setPolicyUrl(String url) {
		policyUrl = url;
		return this;
	}

	/**
	 * Only a button closes it.
	 */
	public void show() {
		open(false);
	}

	/**
	 * Back and a touch outside close it too.
	 */
	public void showDismissable() {
		open(true);
	}

	private void open(boolean dismissable) {
		View view = LayoutInflater.from(activity).inflate(layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
		for (int i = 0; i < buttonIds.length; i++) {
			final int which = i;
			View button = view.findViewById(buttonIds[i]);
			button.setVisibility(i < buttonCount ? View.VISIBLE : View.GONE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (which == 0) {
						openPolicy();
					} else if (which == 1) {
						AdsPrefs.askConsent(activity);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
		dialog.setCancelable(dismissable);
		dialog.setCanceledOnTouchOutside(dismissable);
		dialog.show();
	}

	private void openPolicy() {
		if (policyUrl == null) return;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)));
		} catch (ActivityNotFoundException e) {
			// no browser
		}
	}
}
