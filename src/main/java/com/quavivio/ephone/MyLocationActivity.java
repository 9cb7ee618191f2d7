/*
 * Shows a Baidu map with a location overlay, zoomed one level below maximum and centred on
 * EPhoneApp.currentLocation after converting it from WGS84 to Baidu coordinates.
 */
package com.quavivio.ephone;

import android.os.Bundle;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.ephone.map.bmap.MyLocationOverlay;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.List;

/**
 * 该类主要是 显示出当前的位置在地图上。
 */
public class MyLocationActivity extends ExMapActivity {
	
	private MyLocationOverlay							myLocationOverlay;
	private double										latitude;
	private double										longitude;
	private MapView mMapView;
	private List<Overlay> mOverlays;
	private MapController mMapController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_location);
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());
		
		addBtnEvent();
	}

	private void addBtnEvent() {
		// When no location is known, both coordinates fall back to 0.
		longitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude();
		latitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLatitude();
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mOverlays = mMapView.getOverlays();
		myLocationOverlay = new MyLocationOverlay(this, mMapView);
		mOverlays.add(myLocationOverlay);

		mMapController = mMapView.getController();
		mMapController.setZoom(mMapView.getMaxZoomLevel() - 1);
		
		/*定位地图*/
		GeoPoint geoPoint =  new GeoPoint((int) (latitude * 1E06), (int) (longitude * 1E06));
		// The point is converted to Baidu's coordinate system so the marker lines up with the
		// Baidu map.
		geoPoint = LatLonUtil.fromWgs84ToBaidu(geoPoint);
		mMapController.animateTo(geoPoint);
		mMapController.setCenter(geoPoint);
	}

}
