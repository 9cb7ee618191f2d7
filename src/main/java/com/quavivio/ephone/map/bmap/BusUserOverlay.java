/*
 * Draws one fixed bitmap at a single geo point, re-projecting the point on each draw so it follows
 * the map.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

public class BusUserOverlay extends Overlay {

	private Bitmap busUserMarker;
	private int busUserMarkerWidth;
	private int busUserMarkerHeight;
	private GeoPoint busUserGeoPoint;

	public BusUserOverlay(Bitmap busUserMarker, GeoPoint busUserGeoPoint) {
		this.busUserMarker = busUserMarker;
		busUserMarkerWidth = busUserMarker.getWidth();
		busUserMarkerHeight = busUserMarker.getHeight();
		this.busUserGeoPoint = busUserGeoPoint;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point point = projection.toPixels(busUserGeoPoint, null);
		// Subtracting half the width and the full height puts the bitmap's bottom centre on the
		// point; a 40x60 marker at pixel (200,300) has its top-left at (180,240).
		canvas.drawBitmap(busUserMarker, point.x - busUserMarkerWidth / 2, point.y - busUserMarkerHeight, null);
		super.draw(canvas, mapView, shadow);
	}
}
