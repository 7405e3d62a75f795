/*
 * Holds four user settings read from SharedPreferences, falling back to the defaults in the field
 * initializers. loadAll reads every one from the "appsets" file, while onSettingChanged reloads
 * only the field whose key changed and ignores other keys.
 */
package app.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppSettings {
	public int cutLines = 25;
	public int bitmapSize = 100;
	public boolean clearOnStart = false;
	public boolean shareWatermark = true;

    public void onSettingChanged(Context context, SharedPreferences prefs, String key) {
		// Any failure, such as a non-numeric string stored for a numeric key, is only logged and
		// leaves the field at its previous value.
		try {
			if (key.equals("cutlines")) {
				loadCutLines(prefs);
			}
			if (key.equals("sizebmp")) {
				loadBitmapSize(prefs);
			}
			if (key.equals("clear")) {
				loadClearOnStart(prefs);
			}
			if (key.equals("sharewa")) {
				loadShareWatermark(prefs);
			}
		} catch (Throwable e) {
			Log.d("@@@@ APP @@@@", " ***** EXC" + "120521115." + e.toString());
		}
	}

    public void loadAll(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("appsets", Context.MODE_PRIVATE);
			// A parse failure here skips the loads after it, so those settings keep their previous
			// values.
			loadCutLines(prefs);
			loadBitmapSize(prefs);
			loadClearOnStart(prefs);
			loadShareWatermark(prefs);
		} catch (Throwable e) {
			Log.d("@@@@ APP @@@@", " ***** EXC" + "120521114." + e.toString());
		}
	}

    public void loadClearOnStart(SharedPreferences prefs) {
		clearOnStart = prefs.getBoolean("clear", false);
	}

    public void loadCutLines(SharedPreferences prefs) {
		cutLines = Integer.parseInt(prefs.getString("cutlines", "25"));
	}

    public void loadShareWatermark(SharedPreferences prefs) {
		shareWatermark = prefs.getBoolean("sharewa", true);
	}

    public void loadBitmapSize(SharedPreferences prefs) {
		bitmapSize = Integer.parseInt(prefs.getString("sizebmp", "100"));
	}
}
