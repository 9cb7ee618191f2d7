/*
 * Shows one restaurant's position on a Baidu map. onCreate reads a serialized Delicacy from the
 * launching intent and turns its latitude and longitude into a Baidu-system GeoPoint. addBtnEvent
 * then places a marker overlay at that point and centers the map on it.
 */
package com.quavivio.ephone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.map.bmap.UserLocationOverlay;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.List;

public class RestaurantLocationActivity extends ExMapActivity implements View.OnClickListener {
	private MapView mMapView;
	private MapController mMapController;
	private Button backBtn;
	
	private List<Overlay> mOverlays;
	private GeoPoint geoPoint;
	private UserLocationOverlay userLocationOverlay;
	
	private Delicacy delicacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_location);
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());
		delicacy = (Delicacy) getIntent().getSerializableExtra("com.quavivio.ephone.RESTAURANT_LOCATION");
		// Degrees are scaled by 1E6 into the integer micro-degree form GeoPoint takes, so 39.9
		// becomes 39900000. The point is then converted from WGS84 to Baidu coordinates.
		geoPoint = LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int)(delicacy.restaurantLat * 1E6),(int)(delicacy.restaurantLng * 1E6)));
		addBtnEvent();
	}

	/**
	 * This needs geoPoint to be set already in onCreate, because both the marker and the camera
	 * move use it.
	 */
	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mOverlays = mMapView.getOverlays();
		
		userLocationOverlay = new UserLocationOverlay(geoPoint, true);
		mOverlays.add(userLocationOverlay);

		mMapController = mMapView.getController();
		mMapController.animateTo(geoPoint);
		mMapController.setCenter(geoPoint);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == backBtn.getId()){
			finish();
		}
	}

}
