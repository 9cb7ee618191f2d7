package com.quavivio.ephone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavivio.ephone.util.ImageCache;
import com.quavivio.ephone.util.ImageFetcher;
import com.quavivio.ephone.util.ImageWorker;

/**
 * Shows the image at a URL, loaded through an ImageWorker and its ImageCache, with a loading
 * bitmap until it arrives. Without setFetcher the view makes its own ImageFetcher.
 */
public class AsynImageView extends ImageView implements ImageWorker.ImageWorkerAttachable {

	private ImageCache imageCache;
	private ImageWorker fetcher;
	private int loadingResId;
	// The loading bitmap last handed to which worker, so it is decoded only when it changes.
	private ImageWorker appliedWorker;
	private int appliedResId;

	public AsynImageView(Context context) {
		super(context);
	}

	public AsynImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsynImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public void setFetcher(ImageWorker fetcher) {
		this.fetcher = fetcher;
	}

	public void setLoadingBitmap(int resId) {
		loadingResId = resId;
	}

	/**
	 * A null url (no picture) shows the loading bitmap, so a recycled row drops its old image.
	 */
	public void loadImage(String url) {
		if (url == null) {
			ImageWorker.cancelWork(this);
			setImageResource(loadingResId);
			return;
		}
		if (fetcher == null) {
			fetcher = new ImageFetcher(getContext());
		}
		if (imageCache != null) {
			fetcher.setImageCache(imageCache);
		}
		if (loadingResId != 0 && (fetcher != appliedWorker || loadingResId != appliedResId)) {
			fetcher.setLoadingImage(loadingResId);
			appliedWorker = fetcher;
			appliedResId = loadingResId;
		}
		fetcher.loadImage(url, this);
	}

	@Override
	public void setAttachableDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}

	@Override
	public Drawable getAttachableDrawable() {
		return getDrawable();
	}

	@Override
	public void refresh() {
		invalidate();
	}
}
