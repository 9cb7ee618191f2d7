package com.quavivio.ephone.map.bmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.util.ImageWorker;

/**
 * A map marker bound to one Microblog. Through the attachable interface, an image loader can
 * replace its marker drawable and ask the map to repaint.
 */
public class PhotoOverlayItem extends OverlayItem implements ImageWorker.ImageWorkerAttachable {
	private Microblog photo;
	/**
	 * Holds the merged marker bitmap, so the owner can recycle it.
	 */
	private Bitmap content;
	private MapView mMapView;

	@Override
    public void refresh() {
        // Invalidating the whole map view makes a newly attached marker appear.
        mMapView.invalidate();
    }
	
	public PhotoOverlayItem(MapView mapView, Microblog photo, GeoPoint point, String title,
			String snippet) {
		super(point, title, snippet);
		mMapView = mapView;
		this.setPhoto(photo);
	}

	public void updateGeoPoint(GeoPoint point) {
		// Changes the stored point in place instead of replacing it.
		this.mPoint.setLatitudeE6(point.getLatitudeE6());
		this.mPoint.setLongitudeE6(point.getLongitudeE6());
	}

	public Microblog getPhoto() {
		return photo;
	}

	public void setPhoto(Microblog photo) {
		this.photo = photo;
	}
	
	@Override
	public Drawable getAttachableDrawable() {
		return mMarker;
	}
	
	@Override
	public void setAttachableDrawable(Drawable drawable) {
		this.setMarker(drawable);
	}

	public Bitmap getContent() {
		return content;
	}

	public void setContent(Bitmap content) {
		this.content = content;
	}
}
