/*
 * Shows one user's position on a Baidu map with a marker and a pop-up view. For the signed-in user
 * the device's current location is used, or 0,0 when there is none; for others the stored lat/lng
 * is used. The point is then converted with LatLonUtil.fromWgs84ToBaidu. For the signed-in user a
 * reverse geocode of the current location fills in the address, which updates the marker's user
 * and EPhoneApp.me and is saved.
 */
package com.quavivio.ephone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.map.bmap.UserLocationItemizedOverlay;
import com.quavivio.ephone.map.bmap.UserLocationOverlayItem;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.Date;
import java.util.List;

public class UserLocationActivity extends ExMapActivity implements View.OnClickListener {
	private MapView mMapView;
	private MapController mMapController;
	private Button backBtn;
	private TextView titleTv;
	private Drawable userMarker;
	private GeoPoint userGeoPoint;
	private User user;
	private List<Overlay> mOverlays;
	private UserLocationItemizedOverlay userLocationItemizedOverlay;
	private UserLocationOverlayItem userLocationOverlayItem;
	private View userLocationPopView;
	private boolean isMe;
	private MKSearch mSearch = new MKSearch();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_location);
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());
		user = (User) getIntent().getSerializableExtra("com.quavivio.ephone.USER_LOCATION");
		// Needs the USER_LOCATION extra to hold a User, since user.id is read here and later.
		isMe = EPhoneApp.me != null && EPhoneApp.me.uid.equals(user.id);
		if (isMe) {
			userMarker = getResources().getDrawable(R.drawable.user_online);
			// GeoPoint takes whole micro-degrees, e.g. latitude 39.9 becomes 39900000.
			userGeoPoint = new GeoPoint(
					(int) ((EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLatitude()) * 1E6),
					(int) ((EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude()) * 1E6));
		} else {
			userMarker = getResources().getDrawable(R.drawable.people_marker);
			userGeoPoint = new GeoPoint((int) (user.lat * 1E6), (int) (user.lng * 1E6));
		}
		userGeoPoint = LatLonUtil.fromWgs84ToBaidu(userGeoPoint);
		addBtnEvent();
	}

	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		titleTv = (TextView) findViewById(R.id.titleTv);
		String name = user.userName;
		String uid = user.id;
		// The title shows the user name, else the id, else stays as laid out.
		if (name != null && !name.equals("")) {
			titleTv.setText(user.userName);
		} else if (uid != null && !uid.equals("")) {
			titleTv.setText(uid);
		}

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapController = mMapView.getController();
		// Starts one step below the deepest zoom, centred on the user.
		mMapController.setZoom(mMapView.getMaxZoomLevel() - 1);
		mMapController.animateTo(userGeoPoint);
		mOverlays = mMapView.getOverlays();
		userLocationPopView = LayoutInflater.from(this).inflate(R.layout.user_location_pop_view, null);
		userLocationPopView.setId(R.id.user_location_pop_view);
		// The pop view is attached at bottom-centre with no GeoPoint as its anchor.
		mMapView.addView(userLocationPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		userLocationItemizedOverlay = new UserLocationItemizedOverlay(userMarker, mMapView);
		userLocationOverlayItem = new UserLocationOverlayItem(userGeoPoint, "", "", user);
		userLocationItemizedOverlay.addOverlay(userLocationOverlayItem);
		mOverlays.add(userLocationItemizedOverlay);
		// Calls onTap at the user's point as if it were tapped, so the overlay reacts without a
		// touch.
		userLocationItemizedOverlay.onTap(userGeoPoint, mMapView);
		mMapView.invalidate();
		if (isMe) {
			initSearch();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == backBtn.getId()) {
			finish();
		}
	}

	private void initSearch() {
		// Replaces the MKSearch created with the field, so the listener below is bound to this
		// instance.
		mSearch = new MKSearch();
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Failed or empty reverse-geocode replies are ignored and leave the address
				// unchanged.
				if (error != 0 || res == null) {
					return;
				}
				String address = res.strAddr;
				// The signed-in user and the shown user get the same address and timestamp.
				long time = new Date().getTime();
				EPhoneApp.me.address = address;
				EPhoneApp.me.location_time = time;
				user.address = address;
				user.location_time = time;
				userLocationOverlayItem.setUser(user);
				// Tapping again makes the overlay react to the updated user.
				userLocationItemizedOverlay.onTap(userGeoPoint, mMapView);
				CommonUtil.saveLastLoginedUser(EPhoneApp.me, UserLocationActivity.this);
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			@Override
			public void onGetRGCShareUrlResult(String str, int error) {
			}
		});

		// The geocode uses the same converted current location as the marker; with no current
		// location no request is made.
		if (EPhoneApp.currentLocation != null) {
			GeoPoint point = new GeoPoint((int) (EPhoneApp.currentLocation.getLatitude() * 1E6),
					(int) (EPhoneApp.currentLocation.getLongitude() * 1E6));
			GeoPoint pt = LatLonUtil.fromWgs84ToBaidu(point);
			mSearch.reverseGeocode(pt);
		}
	}
}
