/*
 * Shows geotagged Microblog photos as map markers, each a photo thumbnail framed in a marker
 * bitmap with a type badge. setPhotos clears the previous set, converts each post's WGS84 position
 * to Baidu coordinates, and starts an asynchronous 60x60 thumbnail load. Until that load finishes,
 * the item shows the frame alone. When it finishes, mergeMarkerAndPhoto composes the final bitmap
 * and stores it in the item. photos and mGeoList grow together, so an index from the base
 * ItemizedOverlay refers to the same post in both lists. release and destroy recycle the bitmaps
 * this overlay created.
 */
package com.quavivio.ephone.map.bmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.quavivio.ephone.NearbyPhotoActivity;
import com.quavivio.ephone.R;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.util.ImageFetcher;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoOverlay extends ItemizedOverlay<PhotoOverlayItem> {
	private MapView mMapView;
	private Context mContext;
	private ArrayList<Microblog> photos;
	private List<PhotoOverlayItem> mGeoList;
	private Bitmap markerBmp;
	private Bitmap zjBmp;
	private Bitmap dBmp;
	private Bitmap pBmp;

	private static final String TAG = "PhotoOverlay";
	
	/**
	 * Bitmaps are decoded before setPhotos runs, because mergeMarkerAndPhoto draws from them. The
	 * first populate registers an empty item list.
	 */
	public PhotoOverlay(Drawable drawable, MapView mapView, Context context) {
		super(ItemizedOverlay.boundCenterBottom(drawable));
		mGeoList = new ArrayList<PhotoOverlayItem>();
		photos = new ArrayList<Microblog>();
		mContext = context;
		markerBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.photo_icon);

		mMapView = mapView;
		
		zjBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome_journey_icon_30x30);
		dBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome_food_icon_30x30);
		pBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome_camera_icon_30x30);
		
		populate();
	}
	
	public List<Microblog> getPhotos() {
		return photos;
	}

	public void setPhotos(List<Microblog> photos) {
		if (photos == null)
			return;
		
		// Cancels pending loads and recycles merged bitmaps from the previous set before the new
		// set is built.
		release();
		
		// If any step throws for a post, that post is skipped. Since both lists are appended only
		// at the end of the try block, their indexes stay aligned.
		for (Microblog p : photos) {
			try {
				GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(p.getLatitude(),
						p.getLongitude());

				final PhotoOverlayItem item = new PhotoOverlayItem(mMapView, p, mGeoPoint, p.getContent(), "");
				
				final String type = p.getTtype();
				// The downloaded bitmap is merged into a new marker and then recycled. Only the
				// merged copy is kept in the item, so release can free it later.
				ImageFetcher mImageFetcher = new ImageFetcher(mContext) {
					@Override
					public Bitmap processBitmap(Bitmap bitmap) {
						Bitmap bmp = null;
						if (bitmap != null && !bitmap.isRecycled()) {
							bmp = mergeMarkerAndPhoto(mContext.getResources(), markerBmp, bitmap, type);
							bitmap.recycle();
							item.setContent(bmp);
						}
						return bmp;
					}
				};
				// The loading placeholder is the frame and badge with no photo inside.
				mImageFetcher.setLoadingImage(mergeMarkerAndPhoto(mContext.getResources(), markerBmp, null, type));
				mImageFetcher.setImageCache(EPhoneApp.imageCache1);
				String imgStr = Microblog.processURL(p.getPath(), "60x60");
				mImageFetcher.loadImage(imgStr, item);
				mGeoList.add(item);
				this.photos.add(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Must follow the list changes so that ItemizedOverlay asks size and createItem again.
		populate();
	}
	
	/**
	 * 释放内存
	 */
	public void release() {
		// The start time is used only to log in milliseconds how long the release took.
		long start = System.currentTimeMillis();
		if(photos != null) {
			photos.clear();
		}
		if (mGeoList != null && mGeoList.size() > 0) {
			for (PhotoOverlayItem item : mGeoList) {
				try {
					// Cancelling first keeps an unfinished load from setting content after the
					// bitmap is recycled here.
					ImageFetcher.cancelWork(item);
					Bitmap b = item.getContent();
					if(b != null && !b.isRecycled()) {
						b.recycle();
						item.setContent(null);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			mGeoList.clear();
		}
		
		System.gc();
		Log.d(TAG, "cost:" + (System.currentTimeMillis() - start));
	}
	
	/**
	 * ItemizedOverlay不用时，一定要执行这个
	 */
	public void destroy() {
		// This is the final teardown: after it, the frame and badge bitmaps are null and no new
		// markers can be composed.
		release();
		if (markerBmp != null && !markerBmp.isRecycled()) {
			markerBmp.recycle();
			markerBmp = null;
		}
		if (zjBmp != null && !zjBmp.isRecycled()) {
			zjBmp.recycle();
			zjBmp = null;
		}
		if (dBmp != null && !dBmp.isRecycled()) {
			dBmp.recycle();
			dBmp = null;
		}
		if (pBmp != null && !pBmp.isRecycled()) {
			pBmp.recycle();
			pBmp = null;
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// A null list means nothing to draw. Exceptions during drawing are logged and that frame
		// is skipped.
		if (photos == null || mGeoList == null) {
			return;
		}
		try {
			for (int i = 0; i < mGeoList.size(); i++) {
				this.boundCenterBottom(mGeoList.get(i).getAttachableDrawable());
			}
			super.draw(canvas, mapView, shadow);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected PhotoOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		if (mGeoList == null)
			return 0;
		else
			return mGeoList.size();
	}

	@Override
	protected boolean onTap(int i) {
		Intent intent = new Intent(mContext, NearbyPhotoActivity.class);
		intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO", photos.get(i));
		intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", i);
		((Activity) mContext).startActivityForResult(intent, 1005);
		PhotoOverlayItem item = mGeoList.get(i);
		setFocus(item);
		return true;
	}

	// 生成标注及边框
	private synchronized Bitmap mergeMarkerAndPhoto(Resources res,
			Bitmap marker, Bitmap photo, String type) {
		// Canvas layout: the marker at (15,15) and the photo at (19,19), a 4-pixel inset, scaled
		// to a square of marker width minus 8. The badge goes in the top-right corner at y 0. For
		// example, a 60x70 marker gives a 90x85 canvas with a 52x52 photo, and a 30-pixel badge at
		// x 60. On any Throwable the error is logged, and an OutOfMemoryError also requests a GC.
		// The bitmap is returned as far as it got, or null if it was never created.
		Bitmap bitmap = null;
		try {
			int height = marker.getHeight() + 15;
			int width = marker.getWidth() + 30;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(marker, 15, 15, paint);
			if (photo != null) {
				int w = photo.getWidth();
				int h = photo.getHeight();
				Matrix matrix = new Matrix();
				float scaleWidght = ((float) (marker.getWidth() - 8)) / w;
				float scaleHeight = ((float) (marker.getWidth() - 8)) / h;
				matrix.postScale(scaleWidght, scaleHeight);
				Bitmap newphoto = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
				canvas.drawBitmap(newphoto, 19, 19, paint);
			}
			// The badge is picked by the first of these endsWith checks that succeeds, in the
			// order P, D, ZJ.
			if ("P".endsWith(type)) {
				canvas.drawBitmap(pBmp, width - pBmp.getWidth(), 0, paint);
			}
			else if ("D".endsWith(type)) {
				canvas.drawBitmap(dBmp, width - dBmp.getWidth(), 0, paint);
			}
			else if ("ZJ".endsWith(type)) {
				canvas.drawBitmap(zjBmp, width - zjBmp.getWidth(), 0, paint);
			}
		} 
		catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof OutOfMemoryError) {
				System.gc();
			}
		}
		return bitmap;
	}
}
