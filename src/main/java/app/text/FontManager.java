/*
 * Supplies user fonts from two sources: font files in a TextArt/fonts folder on external storage,
 * scanned once on first use, and documents the user picks through the system picker, kept only in
 * memory. Every public accessor triggers the scan first, so the list is in place before indexing.
 * Typefaces are built from a file path or a content Uri on first request and cached in each
 * FontItem.
 */
package app.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import app.util.MessageUtils;

import com.dorreza.textt1.BitmapIo;
import com.dorreza.textt1.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

public class FontManager implements FontProvider {
	private Activity activity = null;
	private boolean fontsLoaded = false;
	private ArrayList<FontItem> fonts = new ArrayList<>();

	public FontManager(Activity activity) {
		this.activity = activity;
	}

	private static class FontItem {
		public String name;
		public Uri uri;
		public Typeface typeface;

		FontItem(String name, Uri uri) {
			this.name = name;
			this.uri = uri;
			typeface = null;
		}
	}

	/**
	 * Asks the content resolver for the display name of content Uris. Otherwise, or if none comes
	 * back, it uses the text after the last slash of the path, so /docs/my.ttf gives my.ttf.
	 */
	private String getDisplayName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) result = result.substring(cut + 1);
		}
		return result;
	}

	/**
	 * A missing folder makes listFiles return null and the loop throw. The exception is swallowed
	 * and fontsLoaded is still set, so the scan is not repeated and the list stays empty.
	 */
	private void loadFontFiles () {
		try {
			File path = new File(Environment.getExternalStorageDirectory(), "/TextArt/fonts/");
			File[] list = path.listFiles();
			for (File f: list) {
				if (f.isFile()) {
					fonts.add(new FontManager.FontItem(f.getName(), null));
				}
			}
		} catch (Exception e) { }
		fontsLoaded = true;
	}

	private Typeface createTypeface(Context context, FontManager.FontItem item) {
		Typeface typeface = null;
		if (item != null) {
			try {
				// Folder fonts (no Uri) load by file name only when BitmapIo reports external
				// storage writable. Picked fonts need API 26 for Typeface.Builder, so below that
				// this returns null.
				if (item.uri == null) {
					if (BitmapIo.isExternalWritable(context)) {
						typeface = Typeface.createFromFile(new File(Environment.getExternalStorageDirectory(),
                                "/TextArt/fonts/" + item.name));
					}
				}
				else {
					// For version >= 26 (Build.VERSION_CODES.O)
					if (Build.VERSION.SDK_INT >= 26) {
                        ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(item.uri, "r");
                        FileDescriptor fd = pfd.getFileDescriptor();
						Typeface.Builder tfb = new Typeface.Builder(fd);
						typeface = tfb.build();
						pfd.close();
					}
				}
			} catch (Exception e) {
				MessageUtils.showMessage((Activity)context, e.getLocalizedMessage());
			}
		}
		return typeface;
	} 

	/**
	 * Picked fonts live only in memory. The folder is scanned first, so a picked font is always
	 * appended last.
	 */
	public void addFontFromIntent(Intent data) {
		if (!fontsLoaded) loadFontFiles();
		if (data != null) {
			try {	
				Uri uri = data.getData();
				FontManager.FontItem item = new FontManager.FontItem(getDisplayName(uri), uri);
				fonts.add(item);
			} catch (Exception e) {
				MessageUtils.showMessage(activity, e.getLocalizedMessage());
			}
		}
	}

	public boolean hasFonts() {
		if (!fontsLoaded) loadFontFiles();
		return fonts.size() > 0;
	}

	public int getFontCount() {
		if (!fontsLoaded) loadFontFiles();
		return fonts.size();
	}

	public String getFontName(int index) {
		if (!fontsLoaded) loadFontFiles();
		if (index >= 0 && index < fonts.size()) {
			return fonts.get(index).name;
		}
		return "";
	}

	public Typeface getTypeface(int index) {
		if (!fontsLoaded) loadFontFiles();
		if (index >= 0 && index < fonts.size()) {
			Typeface tf = fonts.get(index).typeface;
			// A null result is replaced by Typeface.DEFAULT and cached, so a font that fails once
			// is not retried.
			if (tf == null) {
				tf = createTypeface(activity, fonts.get(index));
				if (tf == null) tf = Typeface.DEFAULT;
				fonts.get(index).typeface = tf;
			}
			return tf;
		}
		return null;
	}

	public Typeface getTypefaceByName(String name) {
		if (!fontsLoaded) loadFontFiles();
		Typeface ret = null;
		if (TextUtils.isEmpty(name)) {
			MessageUtils.showMessage(activity, "No font");
			ret = Typeface.DEFAULT;
		} else {
			boolean found = false;
			// First match wins, so a picked font with the same name as a folder file is shadowed
			// by the folder one scanned earlier.
			for (int i=0; i < fonts.size(); i++) {
				if (fonts.get(i).name.equals(name)) {
					ret = getTypeface(i);
					found = true;
					break; // exit the loop since the font has been found
				}
			}
			if (!found) {
				// When the list is empty the fallback to the default face happens without a
				// message.
				if (fonts.size() > 0) {
					MessageUtils.showMessage(activity, "No font fount : "+name);
				}
				ret = Typeface.DEFAULT;
			}
		}
		return ret;
	}

	public void openFontPicker() {
		// Open picker from app window
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// Request code 200 identifies this result in the activity's onActivityResult.
			activity.startActivityForResult(intent, 200);
		}
		catch(Exception f) {
			if (MainActivity.debugMode)
				MessageUtils.showMessage(activity, f.getLocalizedMessage());
		}
	}
}
