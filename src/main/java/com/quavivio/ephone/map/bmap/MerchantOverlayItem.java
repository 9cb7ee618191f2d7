/*
 * A map item tied to one Merchant that ImageWorker can attach a drawable to. The worker's drawable
 * becomes the item's marker, refresh invalidates the map so it is redrawn, and content holds the
 * merged bitmap for the owning overlay to recycle.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.util.ImageWorker;

public class MerchantOverlayItem extends OverlayItem implements
		ImageWorker.ImageWorkerAttachable {

    private MapView mMapView;
    private Bitmap content;

	@Override
	public void refresh() {
		mMapView.invalidate();
	}
	
	private Merchant merchant;

	public MerchantOverlayItem(MapView mapView, Merchant merchant,
			GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		this.mMapView = mapView;
		setMerchant(merchant);
	}
	
	/**
	 * Changes the inherited point in place, so any other holder of that same GeoPoint object sees
	 * the new coordinates.
	 */
	public void updateGeoPoint(GeoPoint geoPoint) {
		mPoint.setLatitudeE6(geoPoint.getLatitudeE6());
		mPoint.setLongitudeE6(geoPoint.getLongitudeE6());
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}

	@Override
	public Drawable getAttachableDrawable() {
		return mMarker;
	}

	@Override
	public void setAttachableDrawable(Drawable drawable) {
		setMarker(drawable);
	}

	public Bitmap getContent() {
		return content;
	}

	public void setContent(Bitmap content) {
		this.content = content;
	}
}
