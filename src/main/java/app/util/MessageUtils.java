package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageUtils {

	public static void showMessage(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Wraps each line of text so that none is longer than cut characters. A line breaks at its
	 * last space within the limit (the space is dropped); a word longer than the limit is cut.
	 * The text's own line breaks stay. A cut below 1 leaves the text as it is.
	 */
	public static String formatText(String text, int cut) {
		if (text == null || cut < 1) return text;
		StringBuilder sb = new StringBuilder();
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (i > 0) sb.append('\n');
			while (line.length() > cut) {
				int sp = line.lastIndexOf(' ', cut);
				sb.append(line, 0, sp > 0 ? sp : cut).append('\n');
				line = line.substring(sp > 0 ? sp + 1 : cut);
			}
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Large screen: smallest width of 600 dp or more.
	 */
	public static boolean isTablet(Context context) {
		return isLarge(context.getResources());
	}

	/**
	 * As isTablet, from the system resources.
	 */
	public static boolean isLargeScreen() {
		return isLarge(Resources.getSystem());
	}

	private static boolean isLarge(Resources res) {
		return res.getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int screenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The nine matrix values, comma separated, as restoreMatrix reads them.
	 */
	public static String matrixToString(Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 9; i++) {
			if (i > 0) sb.append(',');
			sb.append(v[i]);
		}
		return sb.toString();
	}

	/**
	 * Sets matrix from matrixToString's text. A null, empty or malformed text leaves it at identity.
	 */
	public static void restoreMatrix(String state, Matrix matrix) {
		matrix.reset();
		if (TextUtils.isEmpty(state)) return;
		String[] parts = state.split(",");
		if (parts.length != 9) return;
		float[] v = new float[9];
		try {
			for (int i = 0; i < 9; i++) {
				v[i] = Float.parseFloat(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return;
		}
		matrix.setValues(v);
	}

	public static boolean isSpanish() {
		return "es".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * Now as yyyyMMdd_HHmmss, for file names.
	 */
	public static String timestamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}
}
