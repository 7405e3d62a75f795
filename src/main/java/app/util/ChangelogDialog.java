package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Release notes from a raw resource, newest first. Each section starts with a header line
 * "# versionCode versionName" (such as "# 1 1.0") and goes on with one note a line.
 */
public class ChangelogDialog {
	private static final String FILE = "changelog";
	private static final String LAST = "last_version";
	private final Activity activity;
	private final int rawRes, fullTitle, title, okButton, showFull;
	/** versionCode last seen, read when this was made; Integer.MIN_VALUE when none is stored. */
	private final int lastSeen;

	public ChangelogDialog(Activity activity, int rawRes, int fullTitle, int title, int okButton, int showFull) {
		this.activity = activity;
		this.rawRes = rawRes;
		this.fullTitle = fullTitle;
		this.title = title;
		this.okButton = okButton;
		this.showFull = showFull;
		lastSeen = prefs().getInt(LAST, Integer.MIN_VALUE);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/**
	 * True when a last-seen versionCode was stored and the installed one is newer. The installed
	 * one is stored either way, so a first install stores it and shows nothing.
	 */
	@SuppressWarnings("deprecation")
	public boolean shouldShow() {
		int installed;
		try {
			installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		prefs().edit().putInt(LAST, installed).apply();
		return lastSeen != Integer.MIN_VALUE && installed > lastSeen;
	}

	/**
	 * All sections.
	 */
	public AlertDialog create() {
		return new AlertDialog.Builder(activity).setTitle(fullTitle)
				.setMessage(notes(Integer.MIN_VALUE)).setPositiveButton(okButton, null).create();
	}

	/**
	 * The sections newer than the last version seen, with a button for all of them.
	 */
	public AlertDialog build() {
		return new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(notes(lastSeen)).setPositiveButton(okButton, null)
				.setNeutralButton(showFull, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						create().show();
					}
				}).create();
	}

	/**
	 * The sections whose versionCode is above newerThan, each as its version name and its notes.
	 * A section with a malformed header is left out.
	 */
	private String notes(int newerThan) {
		StringBuilder sb = new StringBuilder();
		boolean keep = false;
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(activity.getResources().openRawResource(rawRes), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				if (line.startsWith("#")) {
					String[] head = line.substring(1).trim().split("\\s+", 2);
					int code;
					try {
						code = Integer.parseInt(head[0]);
					} catch (NumberFormatException e) {
						code = Integer.MIN_VALUE;
					}
					keep = code > newerThan;
					if (keep) sb.append(sb.length() > 0 ? "\n\n" : "").append(head.length > 1 ? head[1] : head[0]);
				} else if (keep && line.length() > 0) {
					sb.append("\n• ").append(line);
				}
			}
		} catch (IOException e) {
			// shows what was read
		}
		return sb.toString();
	}
}
