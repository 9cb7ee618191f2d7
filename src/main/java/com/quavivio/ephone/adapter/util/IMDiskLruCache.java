package com.quavivio.ephone.adapter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.quavivio.ephone.util.UiCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A folder of files, one per key, named by the MD5 of the key. Files may also be written straight
 * to createFilePath(key); the size is measured on the folder, and the least recently used files
 * go once it passes the limit. One instance per folder.
 */
public class IMDiskLruCache {
	private static final Map<String, IMDiskLruCache> CACHES = new HashMap<String, IMDiskLruCache>();

	private final File mCacheDir;
	private final long mMaxBytes;

	private IMDiskLruCache(File dir, long maxBytes) {
		mCacheDir = dir;
		mMaxBytes = maxBytes;
	}

	/**
	 * The folder on external storage when it is mounted, else in the internal cache.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : null;
		return new File(dir != null ? dir : context.getCacheDir(), uniqueName);
	}

	/**
	 * Never null; trims the folder to maxBytes.
	 */
	public static IMDiskLruCache openCache(Context context, File dir, long maxBytes) {
		IMDiskLruCache cache;
		synchronized (CACHES) {
			cache = CACHES.get(dir.getAbsolutePath());
			if (cache == null) {
				cache = new IMDiskLruCache(dir, maxBytes);
				CACHES.put(dir.getAbsolutePath(), cache);
			}
		}
		dir.mkdirs();
		cache.trim();
		return cache;
	}

	public String createFilePath(String key) {
		return new File(mCacheDir, UiCommon.INSTANCE.toMd5(key.getBytes())).getAbsolutePath();
	}

	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = new File(createFilePath(key));
		try {
			mCacheDir.mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			file.delete();
		}
		trim();
	}

	/**
	 * The decoded bitmap, or null when absent or unreadable.
	 */
	public Bitmap get(String key) {
		File file = new File(createFilePath(key));
		if (!file.exists()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public void remove(String key) {
		new File(createFilePath(key)).delete();
	}

	public synchronized void clearCache() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private synchronized void trim() {
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		if (total <= mMaxBytes) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > mMaxBytes; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
