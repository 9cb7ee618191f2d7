/*
 * Draws one transit plan, read from the app-wide EPhoneApp.mkTransitRoutePlan field, as a Baidu
 * transit overlay on a map and pans to the plan's start point. The caller must set that field
 * before this screen starts; if it is null, the map opens with no route. The back button just
 * finishes the activity.
 */
package com.quavivio.ephone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.TransitOverlay;

import java.util.List;

public class BusRouteMapActivity extends ExMapActivity implements View.OnClickListener{
	private Button backBtn;
	private MapView mMapView;
	private MapController mMapController;
	private List<Overlay> mOverlays;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_route_map);
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());
		addBtnEvent();
	}
	
	private void addBtnEvent(){
		backBtn = (Button) findViewById(R.id.backBtn);
		
		backBtn.setOnClickListener(this);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		// Keeps the route overlay drawn while the user zooms.
		mMapView.setDrawOverlayWhenZooming(true);
		mMapController = mMapView.getController();
		
		mOverlays = mMapView.getOverlays();
		
		if(EPhoneApp.mkTransitRoutePlan != null){
			TransitOverlay transitOverlay = new TransitOverlay(this, mMapView);
			transitOverlay.setData(EPhoneApp.mkTransitRoutePlan);
			mOverlays.add(transitOverlay);
			mMapController.animateTo(EPhoneApp.mkTransitRoutePlan.getStart());
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.backBtn){
			finish();
		}
	}
}
