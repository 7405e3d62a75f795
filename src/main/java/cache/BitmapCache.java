package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of loaded bitmaps by key. It holds up to an eighth of the heap; the least
 * recently used bitmaps are dropped first.
 */
public class BitmapCache {
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	/**
	 * A null key or bitmap is not stored.
	 */
	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
