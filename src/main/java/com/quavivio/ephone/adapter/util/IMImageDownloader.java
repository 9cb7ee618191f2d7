/*
 * Loads images into ImageViews in the background: a memory-cache hit is drawn at once, otherwise
 * the view gets a placeholder drawable that weakly links to an AsyncTask, which tries the disk
 * cache, then downloads into an HTTP disk cache and decodes the file. The placeholder is how a
 * reused ImageView finds and cancels its old task, and how a finished task checks that it still
 * owns the view before drawing. Results go into the shared image cache before any grey or
 * rounded-corner effect, so the cached copy is the plain bitmap. Local files follow a parallel
 * path with their own task and placeholder types. The static cache and context are set by the
 * constructors, so the static downloadBitmap and clearCache rely on an instance having been built
 * first.
 */
package com.quavivio.ephone.adapter.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.util.UiCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class IMImageDownloader {
	private static final String TAG = "IMImageDownloader";
	/**
	 * Static and reassigned by every constructor, so all instances share the cache held by the
	 * application object; the null checks below treat a missing cache as no caching.
	 */
	private static IMImageCache imImageCache;
	private Bitmap loadBitmap;// 加载中背景图片
	private Bitmap roundedLoadBitmap;// 加载中背景图片
	/**
	 * Placeholder scaled to mImageWidth with a 4:3 height; it stays null when the constructor gets
	 * a width of zero or less.
	 */
	private Bitmap resizeBitmap;// 加载中背景图片
	private static Context mContext;
	/**
	 * Also the target width for decoding resized downloads; stays zero when no positive width was
	 * given.
	 */
	private int mImageWidth;// 图片的宽度
	private int mImageHeight;// 图片的高度

	/**
	 * Precomputes three placeholders: the resource image, a rounded copy made with 90dp converted
	 * to pixels, and, for a positive width, a scaled copy; e.g. width 400 gives 400 * 3 / 4 = 300,
	 * so a 400x300 placeholder.
	 */
	public IMImageDownloader(int imageWidth) {
		mContext = EPhoneApp.mApp;
		imImageCache = EPhoneApp.imageCache;
		loadBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.detail_pic_loading,
				UiCommon.INSTANCE.getBitmapOptions());
		roundedLoadBitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(
				loadBitmap,
				(int) UiCommon.INSTANCE.convertDip2Pixel(90));
		if (imageWidth > 0) {
			mImageWidth = imageWidth;
			mImageHeight = mImageWidth * 3 / 4;
			resizeBitmap = Bitmap.createScaledBitmap(loadBitmap, mImageWidth,
					mImageHeight, true);
		}
	}

	/**
	 * Same as the first constructor, but uses the caller's bitmap as the placeholder instead of
	 * decoding the resource.
	 */
	public IMImageDownloader(int imageWidth, Bitmap loading) {
		mContext = EPhoneApp.mApp;
		imImageCache = EPhoneApp.imageCache;
		loadBitmap = loading;
		roundedLoadBitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(
				loadBitmap,
				(int) UiCommon.INSTANCE.convertDip2Pixel(90));
		if (imageWidth > 0) {
			mImageWidth = imageWidth;
			mImageHeight = mImageWidth * 3 / 4;
			resizeBitmap = Bitmap.createScaledBitmap(loadBitmap, mImageWidth,
					mImageHeight, true);
		}
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, false, false, false, 0);
	}

	public void loadGreyImage(String url, ImageView imageView, boolean isGrey) {
		loadImage(url, imageView, isGrey, false, false, 0);
	}

	public void loadResizeImage(String url, ImageView imageView,
			boolean isResize) {
		loadImage(url, imageView, false, isResize, false, 0);
	}

	/**
	 * The pixels value goes to getRoundedCornerBitmap for both a cached bitmap and a freshly
	 * downloaded one.
	 */
	public void loadRoundedCornerImage(String url, ImageView imageView,
			boolean isRoundedCorner, int pixels) {
		loadImage(url, imageView, false, false, isRoundedCorner, pixels);
	}

	/**
	 * Effects are reapplied on every memory-cache hit because the cache stores the unprocessed
	 * bitmap. When the view's current task is already loading the same URL, nothing is done and
	 * that task finishes the job.
	 */
	private void loadImage(String url, ImageView imageView, boolean isGrey,
			boolean isResize, boolean isRoundedCorner, int pixels) {
		Bitmap bitmap = null;
		if (imImageCache != null) {
			bitmap = imImageCache.getBitmapFromMemCache(url);
		}

		if (bitmap != null) {
			if (isGrey) {
				bitmap = UiCommon.INSTANCE.getGreyBitmap(bitmap);
			}
			if (isRoundedCorner) {
				bitmap = UiCommon.INSTANCE
						.getRoundedCornerBitmap(bitmap, pixels);
			}
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialDownload(url, imageView)) {
			// Later assignments win, so resize takes precedence over rounded corners, which takes
			// precedence over the plain placeholder.
			bitmap = loadBitmap;
			if (isRoundedCorner) {
				bitmap = roundedLoadBitmap;
			}
			if (isResize) {
				bitmap = resizeBitmap;
			}
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,
					isGrey, isResize, isRoundedCorner, pixels);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
					mContext.getResources(), bitmap, task);
			// The drawable must be installed before execute(), or the task's ownership check would
			// find no link to itself and skip all work.
			imageView.setImageDrawable(downloadedDrawable);
			task.execute(url);
		}
	}

	/**
	 * Returns false only when the view's task already holds the same URL. Because url is assigned
	 * in doInBackground, a queued task that has not started yet has a null url and is cancelled
	 * even if it was for the same URL.
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		boolean ret = true;
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Null when the view is null, shows something other than a download placeholder, or the task
	 * behind the weak reference has been collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(
			ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable asyncDrawable = (DownloadedDrawable) drawable;
				return asyncDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Downloads to a file first and then decodes it. On OutOfMemoryError it clears the caches,
	 * requests a collection and returns null, so the view keeps its placeholder.
	 */
	private Bitmap processBitmap(String url, boolean isResize, int reqWidth) {
		Log.d(TAG, "processBitmap - " + url);

		File image = downloadBitmap(url);
		if (image != null) {
			try {
				if (isResize) {
					return UiCommon.INSTANCE.decodeResizeBitmapFromFile(
							image.toString(), reqWidth);
				}
				return BitmapFactory.decodeFile(image.toString());
			} catch (Exception e) {
				Log.e(TAG, "Error in processBitmap - " + e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError in processBitmap - " + e);
				imImageCache.clearCaches();
				System.gc();
			}
		}
		return null;
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Held weakly so a pending download does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private String url;
		private boolean isGrey, isResize, isRoundedCorner;
		private int pixels;

		public BitmapDownloaderTask(ImageView imageView, boolean isGrey,
				boolean isResize, boolean isRoundedCorner, int pixels) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.isGrey = isGrey;
			this.isResize = isResize;
			this.isRoundedCorner = isRoundedCorner;
			this.pixels = pixels;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = null;

			// Each stage rechecks cancellation and ownership, so a view reused for another URL
			// skips the disk read and the network.
			if (imImageCache != null && !isCancelled()
					&& getAttachedImageView() != null) {
				try {
					bitmap = imImageCache.getBitmapFromDiskCache(url);
				} catch (Exception e) {
					Log.e(TAG, "Error in getBitmapFromDiskCache - " + e);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError in getBitmapFromDiskCache - "
							+ e);
					imImageCache.clearCaches();
					System.gc();
				}
			}

			if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(url, isResize, mImageWidth);
			}

			// The bitmap is cached before the grey or rounded effect, so other callers get the
			// plain image and apply their own effects.
			if (bitmap != null && !bitmap.isRecycled() && imImageCache != null) {
				// 已保存图片缓存
				imImageCache.addBitmapToCache(url, bitmap);
				if (isGrey) {
					bitmap = UiCommon.INSTANCE.getGreyBitmap(bitmap);
				}
				if (isRoundedCorner) {
					bitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(bitmap,
							pixels);
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task can still finish doInBackground; its result is dropped here.
			if (isCancelled()) {
				bitmap = null;
			}

			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * Returns the view only while its placeholder still points at this task; after the view
		 * gets another placeholder or a real bitmap, this returns null.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			BitmapDownloaderTask bitmapWorkerTask = getBitmapDownloaderTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * Placeholder image that also links the view to its task; the link is weak, so the drawable
	 * does not keep a finished task alive.
	 */
	private static class DownloadedDrawable extends BitmapDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(Resources res, Bitmap bitmap,
				BitmapDownloaderTask bitmapDownloaderTask) {
			super(res, bitmap);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * The HTTP cache size.
	 */
	private static final int HTTP_CACHE_SIZE = 100 * 1024 * 1024; // 100MB

	/**
	 * The HTTP cache dir.
	 */
	private static final String HTTP_CACHE_DIR = "http";

	/**
	 * The image cache dir.
	 */
	public static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Downloads a bitmap from a URL into the HTTP disk cache and returns the
	 * cached file, or null if the URL is empty or the download fails.
	 */
	public static File downloadBitmap(String urlString) {
		// The disk cache turns the URL into a file path, so a cache hit returns that file without
		// any network access.
		File image = null;

		if (urlString == null || urlString.equals(""))
			return image;

		final File cacheDir = IMDiskLruCache.getDiskCacheDir(mContext,
				HTTP_CACHE_DIR);
		final IMDiskLruCache cache = IMDiskLruCache.openCache(mContext,
				cacheDir, HTTP_CACHE_SIZE);
		image = new File(cache.createFilePath(urlString));

		if (cache.containsKey(urlString)) {
			Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
			return image;
		}
		Log.d(TAG, "downloadBitmap - downloading - " + urlString);
		// Calls the IMUtils helper that disables connection reuse where it judges this necessary,
		// before the connection is opened.
		IMUtils.disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		try {
			final URL url = new URL(urlString);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000); // 连接超时30秒
			urlConnection.setReadTimeout(30000); // 读取超时30秒
			urlConnection.setRequestProperty("User-Agent",
					UiCommon.INSTANCE.getUserAgent());
			urlConnection.setRequestProperty("User-Id", EPhoneApp.uid);
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream(), 8 * 1024);
			out = new BufferedOutputStream(new FileOutputStream(image),
					8 * 1024);

			int i;
			// Copies one byte at a time; the 8 KB buffers on both streams keep this from hitting
			// the socket and disk per byte.
			while ((i = in.read()) != -1) {
				out.write(i);
			}
			out.flush();
		} catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
			// Removes the partial file so no truncated image is left at the cache path.
			image.delete();
			image = null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
				}
			}
		}
		return image;
	}

	/**
	 * Removes the entry from both the image cache and the HTTP download cache, so the next load
	 * downloads again. It does nothing until a constructor has set the shared cache.
	 */
	public static synchronized void clearCache(String url) {
		if (imImageCache != null) {
			imImageCache.removeBitmapFromMemCacheAndDiskCache(url);
			final File cacheDir = IMDiskLruCache.getDiskCacheDir(mContext,
					HTTP_CACHE_DIR);
			final IMDiskLruCache cache = IMDiskLruCache.openCache(mContext,
					cacheDir, HTTP_CACHE_SIZE);
			cache.remove(url);
		}
	}

	/**
	 * @return the resizeBitmap
	 */
	public Bitmap getResizeBitmap() {
		return resizeBitmap;
	}

	/**
	 * Unlike loadImage there is no cancel step: the new placeholder replaces the old one, so an
	 * earlier task on this view fails its ownership check and its result is dropped.
	 */
	public void loadNativeBitmap(String path, ImageView imageView) {
		Bitmap bitmap = null;
		if (imImageCache != null) {
			bitmap = imImageCache.getBitmapFromMemCache(path);
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			bitmap = loadBitmap;
			BitmapLoadNativeTask task = new BitmapLoadNativeTask(imageView);
			LoadNativeDrawable loadNativeDrawable = new LoadNativeDrawable(
					mContext.getResources(), bitmap, task);
			imageView.setImageDrawable(loadNativeDrawable);
			task.execute(path);
		}
	}

	private class BitmapLoadNativeTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String path;

		public BitmapLoadNativeTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			path = params[0];
			Bitmap bitmap = null;

			if (imImageCache != null && !isCancelled()
					&& getAttachedImageView() != null) {
				try {
					// Decodes the local file to fit about 60dp on each side and caches it under
					// its path, in the same cache that holds URL entries.
					int reqWidth = (int) UiCommon.INSTANCE.convertDip2Pixel(60);
					bitmap = UiCommon.INSTANCE.decodeBitmapFromFile(path,
							reqWidth, reqWidth);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					imImageCache.clearCaches();
					System.gc();
				}
			}

			if (bitmap != null && imImageCache != null) {
				imImageCache.addBitmapToCache(path, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * Same ownership rule as the download task, but checked through the local-file placeholder
		 * type.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			BitmapLoadNativeTask bitmapWorkerTask = getBitmapLoadNativeTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * Null when the view is null, shows no local-file placeholder, or the weakly held task is
	 * gone.
	 */
	private static BitmapLoadNativeTask getBitmapLoadNativeTask(
			ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LoadNativeDrawable) {
				LoadNativeDrawable asyncDrawable = (LoadNativeDrawable) drawable;
				return asyncDrawable.getBitmapLoadNativeTask();
			}
		}
		return null;
	}

	/**
	 * Local-file counterpart of DownloadedDrawable. Because it is a separate type, a download task
	 * never sees a local-file task as its own, and the reverse also holds.
	 */
	private static class LoadNativeDrawable extends BitmapDrawable {
		private final WeakReference<BitmapLoadNativeTask> bitmapLoadNativeTaskReference;

		public LoadNativeDrawable(Resources res, Bitmap bitmap,
				BitmapLoadNativeTask bitmapLoadNativeTask) {
			super(res, bitmap);
			bitmapLoadNativeTaskReference = new WeakReference<BitmapLoadNativeTask>(
					bitmapLoadNativeTask);
		}

		public BitmapLoadNativeTask getBitmapLoadNativeTask() {
			return bitmapLoadNativeTaskReference.get();
		}
	}
}
