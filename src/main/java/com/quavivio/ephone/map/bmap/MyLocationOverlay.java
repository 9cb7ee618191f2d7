/*
 * Draws the device's current location as a marker anchored at its bottom centre and reports taps
 * near it. Each draw reads EPhoneApp.currentLocation, converts degrees to microdegrees, converts
 * the result to Baidu coordinates and sets the marker bounds. onTap hit-tests against those bounds
 * widened by 10 pixels and passes a hit to the listener if one is set, otherwise to the base
 * Overlay.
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
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.LatLonUtil;

public class MyLocationOverlay extends Overlay {

	public interface OnTapListenner {
		public void onTap(GeoPoint geopoint);
	}

	private Drawable mMarker;
	private GeoPoint mGeoPoint;
	private Projection mProjection;
	private User me;
	private Point point;
	private OnTapListenner listenner;

	/**
	 * Null until a draw runs with a known location; it keeps the last value if the location later
	 * becomes null.
	 */
	public GeoPoint getMyLocation(){
		return mGeoPoint;
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point pixels = new Point();
		projection.toPixels(p, pixels);

		boolean flag = false;
		// The hit test uses the bounds set by the most recent draw.
		if (hitTest(getMarker(), pixels.x, pixels.y)) {
			if(listenner != null){
				listenner.onTap(p);
				flag = true;
			} else {
				flag = super.onTap(p, mapView);
			}
		} else {
			flag = super.onTap(p, mapView);
		}
		return flag;
	}

	public MyLocationOverlay(Context context, MapView mapView) {
		setMarker(context.getResources().getDrawable(R.drawable.user_online));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// 只算非空的
		if (EPhoneApp.currentLocation != null) {
			mProjection = mapView.getProjection();
			// Degrees become microdegrees, e.g. 31.2304 gives 31230400, truncated toward zero.
			mGeoPoint = new GeoPoint(
					(int) (EPhoneApp.currentLocation.getLatitude() * 1e6),
					(int) (EPhoneApp.currentLocation.getLongitude() * 1e6));
			mGeoPoint = LatLonUtil.fromWgs84ToBaidu(mGeoPoint);

			point = mProjection.toPixels(mGeoPoint, null);

			// A 40x60 marker at pixel (200,300) gets bounds (180,240)-(220,300), so its bottom
			// centre sits on the location.
			int left = point.x - getMarker().getIntrinsicWidth() / 2;
			int top = point.y - getMarker().getIntrinsicHeight();
			getMarker().setBounds(left, top,
					left + getMarker().getIntrinsicWidth(),
					top + getMarker().getIntrinsicHeight());
			getMarker().draw(canvas);

		}
		super.draw(canvas, mapView, shadow);
	}
	
	private boolean hitTest(Drawable marker, int tX, int tY) {

        boolean hit = false;

        // The marker's bounds are widened temporarily and restored afterwards
        Rect r = marker.getBounds();

		// getBounds hands back the drawable's own Rect. Example: (180,240,220,300) is tested as
		// (170,230,230,310).
		r.left -= 10;
		r.right += 10;
		r.bottom += 10;
		r.top -= 10;
        hit = r.contains(tX, tY);
		r.left += 10;
		r.right -= 10;
		r.bottom -= 10;
		r.top += 10;

        return hit;
    }

	public OnTapListenner getOnTapListenner() {
		return listenner;
	}

	public void setOnTapListenner(OnTapListenner listenner) {
		this.listenner = listenner;
	}

	public User getMe() {
		return me;
	}

	public void setMe(User me) {
		this.me = me;
	}

	public Drawable getMarker() {
		return mMarker;
	}

	public void setMarker(Drawable mMarker) {
		this.mMarker = mMarker;
	}
}
