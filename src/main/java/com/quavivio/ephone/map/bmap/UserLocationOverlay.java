/*
 * Draws one user's marker at a geographic point, choosing the drawable by whether the user is the
 * local one, and offers a hit test with a widened tap area.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;

public class UserLocationOverlay extends Overlay {
	private GeoPoint geoPoint;
	private Drawable userMarker;
	private Context context = EPhoneApp.mApp;
	
	public UserLocationOverlay(GeoPoint geoPoint, boolean isMe) {
		setGeoPoint(geoPoint);
		if(isMe){
			setUserMarker(context.getResources().getDrawable(R.drawable.user_online));
		}else{
			setUserMarker(context.getResources().getDrawable(R.drawable.people_marker));
		}
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		Projection projection = mapView.getProjection();
		Point point = projection.toPixels(getGeoPoint(), null);
		// Centers the marker horizontally on the point with its bottom edge at the point; e.g. a
		// 40x60 marker at pixel (200,300) gets bounds (180,240)-(220,300).
		int x = point.x-getUserMarker().getIntrinsicWidth()/2;
		int y = point.y-getUserMarker().getIntrinsicHeight();
		
		getUserMarker().setBounds(x, y, x+getUserMarker().getIntrinsicWidth(), y+getUserMarker().getIntrinsicHeight());
		getUserMarker().draw(canvas);
		super.draw(canvas, mapView, shadow);
	}
	
	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}
	
	/*
	 * 临时扩大标记的判断范围，使其更容易被点中
	 */
	public boolean hitTest(Drawable marker, int hitX, int hitY){
		boolean result = false;
		// getBounds returns the drawable's own Rect, so the 10-pixel growth is undone afterwards;
		// e.g. (180,240,220,300) is tested as (170,230,230,310), so a tap at (225,305) hits.
		Rect bounds = marker.getBounds();
		int w = 10;
		bounds.left -= w;
		bounds.right += w;
		bounds.bottom += w;
		bounds.top -= w;
		result = bounds.contains(hitX, hitY);
		bounds.left += w;
		bounds.right -= w;
		bounds.bottom -= w;
		bounds.top += w;
		return result;
	}

	public Drawable getUserMarker() {
		return userMarker;
	}

	public void setUserMarker(Drawable userMarker) {
		this.userMarker = userMarker;
	}

}
