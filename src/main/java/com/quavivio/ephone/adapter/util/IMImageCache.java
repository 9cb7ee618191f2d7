package com.quavivio.ephone.adapter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmaps by key (a URL or a file path): a memory LRU sized in bytes over a disk cache.
 */
public class IMImageCache {
	private static final int DEFAULT_MEM_CACHE_SIZE = 5 * 1024 * 1024;
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	protected final LruCache<String, Bitmap> mMemoryCache;
	protected final IMDiskLruCache mDiskCache;

	public IMImageCache(Context context, IMImageCacheParams params) {
		mDiskCache = IMDiskLruCache.openCache(context, IMDiskLruCache.getDiskCacheDir(context, params.uniqueName),
				DISK_CACHE_SIZE);
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize > 0 ? params.memCacheSize : DEFAULT_MEM_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Null keys and bitmaps are ignored.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
		if (!mDiskCache.containsKey(key)) {
			mDiskCache.put(key, bitmap);
		}
	}

	/**
	 * A bitmap that a caller has recycled since counts as a miss, and is dropped.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = key == null ? null : mMemoryCache.get(key);
		if (bitmap != null && bitmap.isRecycled()) {
			mMemoryCache.remove(key);
			return null;
		}
		return bitmap;
	}

	/**
	 * Reads a file: call it off the main thread.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		return key == null ? null : mDiskCache.get(key);
	}

	public void clearCaches() {
		mDiskCache.clearCache();
		mMemoryCache.evictAll();
	}

	public void removeBitmapFromMemCacheAndDiskCache(String key) {
		if (key != null) {
			mMemoryCache.remove(key);
			mDiskCache.remove(key);
		}
	}

	public static class IMImageCacheParams {
		public String uniqueName;
		/** In bytes. */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public IMImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
