/*
 * Builds an AlertDialog on each create call, with the raw resource read whole and parsed as HTML
 * as its message. addButton must be called before create for its neutral button to appear.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import java.util.Scanner;

/**
 * Shows a raw resource of simple HTML under a title, with an OK button and an optional second one.
 */
public class HelpDialog {
	private final Activity activity;
	private final int rawRes, title, okButton;
	/**
	 * Zero means no extra button; a later addButton call replaces the earlier text and listener.
	 */
	private int extraText = 0;
	private DialogInterface.OnClickListener extraListener = null;

	public HelpDialog(Activity activity, int rawRes, int title, int okButton) {
		this.activity = activity;
		this.rawRes = rawRes;
		this.title = title;
		this.okButton = okButton;
	}

	public void addButton(int text, DialogInterface.OnClickListener listener) {
		extraText = text;
		extraListener = listener;
	}

	@SuppressWarnings("deprecation")
	public AlertDialog create() {
		String html = "";
		try (Scanner sc = new Scanner(activity.getResources().openRawResource(rawRes), "UTF-8")) {
			// \A matches only at the start of input, so the whole stream is one token; an empty
			// resource has no token and html stays empty.
			sc.useDelimiter("\\A");
			if (sc.hasNext()) html = sc.next();
		}
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(Html.fromHtml(html)).setPositiveButton(okButton, null);
		if (extraText != 0) b.setNeutralButton(extraText, extraListener);
		return b.create();
	}
}
