package com.dalvetec.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** The decoded bitmaps of the project's images, kept by their source, within an eighth of the memory. */
public class BitmapCache {

	public static LruCache<String, Bitmap> cache;

	public static void init(Context context) {
		if(cache != null) return;
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static void clear() {
		if(cache != null) cache.evictAll();
	}
}
