/*
 * Shows merchants as map markers whose images are composed at run time: a frame bitmap, the
 * merchant's head photo scaled into it, and a category badge in the top-right corner. setMerchants
 * replaces all items and starts one asynchronous ImageFetcher load per merchant, showing a
 * frame-only placeholder until the load finishes. When a photo arrives, processBitmap merges it
 * and stores the result on the item. release cancels pending loads and recycles the stored
 * bitmaps; destroy also recycles the frame and badge bitmaps, after which no new markers can be
 * composed.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.ImageFetcher;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class MerchantOverlay extends ItemizedOverlay<MerchantOverlayItem> {
	private static final String TAG = "PhotoOverlay";

	private List<MerchantOverlayItem> mGeoList = new ArrayList<MerchantOverlayItem>();
	private Context mContext;

	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	private Bitmap markerBmp;
	private MapView mMapView;
	/**
	 * Category badges; mergeMarkerAndPhoto picks jBmp for "Msce", dBmp for "Mres" and hBmp for
	 * "Mhotel".
	 */
	private Bitmap jBmp, dBmp, hBmp;

	public MerchantOverlay(Drawable marker, MapView mapView, Context context) {
		super(boundCenterBottom(marker));
		mContext = context;
		markerBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.photo_icon);
		mMapView = mapView;
		dBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.welcome_food_icon_30x30);
		jBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.welcome_sight_icon_30x30);
		hBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.welcome_jiudian_icon_30x30);
		populate();
	}
	
	public List<MerchantOverlayItem> getGeoList() {
		return mGeoList;
	}

	public List<Merchant> getMerchants() {
		return merchants;
	}

	/**
	 * A null argument is ignored, and an empty list just clears everything. An exception while
	 * building one merchant skips only that merchant, which is then added to neither list.
	 */
	public void setMerchants(List<Merchant> merchants) {
		if (merchants != null) {
			release();
			for (Merchant merchant : merchants) {
				try {
					GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu( merchant.lat,merchant.lng);
					final MerchantOverlayItem item = new MerchantOverlayItem(mMapView, merchant, mGeoPoint, "", "");
					// The string form of m_type, matched against the labels in
					// mergeMarkerAndPhoto.
					final String type = String.valueOf(merchant.user.merchantInfo.m_type);

					ImageFetcher fetcher = new ImageFetcher(mContext) {
						@Override
						public Bitmap processBitmap(Bitmap bitmap) {
							// A null or recycled photo yields null, and the item's content is left
							// as it was.
							if (bitmap == null || bitmap.isRecycled()){
	                            bitmap = null;
							} else {
								bitmap = mergeMarkerAndPhoto(mContext.getResources(),
										markerBmp, bitmap, type);
								item.setContent(bitmap);
							}
							return bitmap;
						}
					};

					// The placeholder is the frame and badge without a photo.
					fetcher.setLoadingImage(mergeMarkerAndPhoto(mContext
							.getResources(), markerBmp, null, type));
					fetcher.setImageCache(EPhoneApp.imageCache1);
					String imgUrl = User.getHeadURL(merchant.user.uHead, "120x120");
					fetcher.loadImage(imgUrl, item);

					mGeoList.add(item);
					this.merchants.add(merchant);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			populate();
		}
	}

	/**
	 * Pending loads are cancelled before the merged bitmaps are recycled. Both lists end up empty.
	 */
	public void release() {
		long start = System.currentTimeMillis();
		if (merchants != null) {
			merchants.clear();
		}
		if (mGeoList != null) {
			for (MerchantOverlayItem item : mGeoList) {
				try {
					ImageFetcher.cancelWork(item);
					Bitmap bmp = item.getContent();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						item.setContent(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mGeoList.clear();
		}
		System.gc();
		Log.d(TAG, "cost:" + (System.currentTimeMillis() - start));
	}

	public void destroy() {
		release();
		if (markerBmp != null && !markerBmp.isRecycled()) {
			markerBmp.recycle();
			markerBmp = null;
		}
		if (dBmp != null && !dBmp.isRecycled()) {
			dBmp.recycle();
			dBmp = null;
		}
		if (jBmp != null && !jBmp.isRecycled()) {
			jBmp.recycle();
			jBmp = null;
		}
		if (hBmp != null && !hBmp.isRecycled()) {
			hBmp.recycle();
			hBmp = null;
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (merchants == null || mGeoList == null){
			return;
        }
		try {
			for (int i = 0; i < mGeoList.size(); i++) {
				// Anchors each item's current drawable, whether placeholder or merged image, at
				// its bottom centre.
				MerchantOverlay.boundCenterBottom(mGeoList.get(i).getAttachableDrawable());
			}

			super.draw(canvas, mapView, shadow);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected MerchantOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		return mGeoList == null ? 0 : mGeoList.size();
	}

	/**
	 * Synchronized on the overlay. Example: for a 60x70 frame, merged is 90x85 and the frame is
	 * drawn at (15,15). The photo is scaled to 52x52, because both scales use the frame width
	 * minus 8, and drawn at (19,19). A 30-pixel-wide badge goes at (60,0). Any Throwable is
	 * caught, so the result is null if creation fails, or whatever was drawn so far if a later
	 * step fails.
	 */
	private synchronized Bitmap mergeMarkerAndPhoto(Resources res,
			Bitmap frameback, Bitmap bitmap, String type) {
		Bitmap merged = null;
		try {
			// merged是最终合成图，所有元素全部放在merged上
			int frontheight = frameback.getHeight() + 15;
			int frontwidth = frameback.getWidth() + 30;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			merged = Bitmap.createBitmap(frontwidth, frontheight, config);
			Canvas canvasTemp = new Canvas(merged);
			canvasTemp.drawBitmap(frameback, 15, 15, paint);
			if (bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// 缩放
				Matrix matrix = new Matrix();
				float scaleWidth = ((float) (frameback.getWidth() - 8))
						/ (float) width;
				float scaleHeight = ((float) (frameback.getWidth() - 8))
						/ (float) height;
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap scaledPhoto = Bitmap.createBitmap(bitmap, 0, 0, width,
						height, matrix, true);
				canvasTemp.drawBitmap(scaledPhoto, 15+4, 15+4, paint);
			}

			 // This branch matches when type equals a label or is one of its trailing substrings;
			 // the first matching label wins.
			 if("Msce".endsWith(type)){
				 canvasTemp.drawBitmap(jBmp, frontwidth - jBmp.getWidth(), 0, paint);
			 }else if("Mres".endsWith(type)){
				 canvasTemp.drawBitmap(dBmp, frontwidth - dBmp.getWidth(), 0, paint);
			 }else if("Mhotel".endsWith(type)){
				 canvasTemp.drawBitmap(hBmp, frontwidth - hBmp.getWidth(), 0, paint);
			 }
		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}
		}
		return merged;
	}

}
