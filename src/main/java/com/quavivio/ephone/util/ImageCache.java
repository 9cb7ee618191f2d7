package com.quavivio.ephone.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.quavivio.ephone.adapter.util.IMImageCache;
import com.quavivio.ephone.adapter.util.IMUtils;

/**
 * The app's second image cache, with reads through memory then disk. Its disk folder is kept apart
 * from IMImageCache's, which clearCaches empties and which may hold resized copies of the same URLs.
 */
public class ImageCache extends IMImageCache {

	public ImageCache(Context context, String uniqueName) {
		super(context, params(context, uniqueName));
	}

	private static IMImageCacheParams params(Context context, String uniqueName) {
		IMImageCacheParams p = new IMImageCacheParams(uniqueName + "_1");
		p.memCacheSize = 1024 * 1024 * IMUtils.getMemoryClass(context) / 9;
		return p;
	}

	/**
	 * Memory first, then disk (a disk hit is kept in memory); null for a null key or a miss.
	 */
	public Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = getBitmapFromMemCache(key);
		if (bitmap == null) {
			bitmap = getBitmapFromDiskCache(key);
			if (bitmap != null) {
				mMemoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public void clearMemCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Where the image of this key is (or would be) stored on disk.
	 */
	public String getFilePathFromCache(String key) {
		return mDiskCache.createFilePath(key);
	}

	public void removeAnImageCacheByKey(String key) {
		removeBitmapFromMemCacheAndDiskCache(key);
	}
}
