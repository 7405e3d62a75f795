package app.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dorreza.textt1.BitmapIo;

import cache.BitmapCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The textures shipped in the assets folder "textures". Each is named by its asset path, such as
 * "textures/ice01.jpg", which is what TextArt stores and loadTexture reads back.
 */
public class PresetSource {
	private static final String FOLDER = "textures";
	private final ArrayList<String> names = new ArrayList<>();
	private final BitmapCache thumbs = new BitmapCache();
	private Context context = null;

	/**
	 * Lists the image files of the folder, sorted by name. An unreadable folder gives no textures.
	 */
	public void load(Context context) {
		this.context = context;
		names.clear();
		try {
			String[] files = context.getAssets().list(FOLDER);
			if (files != null) {
				for (String f : files) {
					if (f.matches("(?i).+\\.(jpe?g|png|webp)")) names.add(FOLDER + "/" + f);
				}
			}
		} catch (IOException e) {
			// no textures
		}
		Collections.sort(names);
	}

	public int count() {
		return names.size();
	}

	public String get(int pos) {
		return names.get(pos);
	}

	/**
	 * 10 mm in pixels, on the display of the context given to load (the system one before that).
	 */
	public int cellSize() {
		DisplayMetrics dm = context != null ? context.getResources().getDisplayMetrics()
				: Resources.getSystem().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, dm);
	}

	public Bitmap thumbnail(Context context, int pos, int size) {
		return loadTexture(context, thumbs, get(pos), size);
	}

	/**
	 * The named asset, shrunk so that its longer side is at most max (a smaller one keeps its size)
	 * and cached under name and size. Null when the asset is missing.
	 */
	public static Bitmap loadTexture(Context context, BitmapCache cache, String name, int max) {
		if (TextUtils.isEmpty(name)) return null;
		String key = name + "@" + max;
		Bitmap bmp = cache != null ? cache.get(key) : null;
		if (bmp != null) return bmp;
		bmp = BitmapIo.loadAsset(context, name);
		if (bmp == null) return null;
		int longer = Math.max(bmp.getWidth(), bmp.getHeight());
		if (max > 0 && longer > max) {
			bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() * max / longer),
					Math.max(1, bmp.getHeight() * max / longer), true);
		}
		if (cache != null) cache.put(key, bmp);
		return bmp;
	}
}
