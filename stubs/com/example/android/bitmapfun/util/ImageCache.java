/*
 * Stand-in for the BitmapFun sample's ImageCache: a small working replacement, not the real
 * library. A memory cache only (no disk cache).
 */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
	private final LruCache<String, Bitmap> memoryCache;

	ImageCache(ImageCacheParams params) {
		int kilobytes = Math.max(1, Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024));
		memoryCache = new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	Bitmap get(String key) {
		return memoryCache.get(key);
	}

	void put(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	void clear() {
		memoryCache.evictAll();
	}

	public static class ImageCacheParams {
		float memCacheSizePercent = 0.1f;

		/** The name would pick a disk cache folder; this cache has none. */
		public ImageCacheParams(Context context, String uniqueName) {
		}

		/** Share of the app's maximum memory for the cache, 0.01 to 0.8. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = Math.max(0.01f, Math.min(0.8f, percent));
		}
	}
}
