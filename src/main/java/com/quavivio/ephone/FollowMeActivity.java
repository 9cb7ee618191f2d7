/*
 * Shows a friend's position on a Baidu map and keeps it updated. onCreate reads the friend from
 * the intent, builds the path, own-location and friend overlays, binds the service adapter and
 * prepares a timer task. Once serviceReady fires, the task calls follow every ten seconds, and
 * callback appends each returned point to the path, moves the friend marker and pans only when
 * that point is off screen. Tapping either marker starts a reverse geocode, and the search
 * listener shows the resulting address as a toast labelled by the shared clicked field.
 */
package com.quavivio.ephone;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.quavivio.ephone.map.bmap.MyLocationOverlay;
import com.quavivio.ephone.map.bmap.PathOverlay;
import com.quavivio.ephone.map.bmap.UserLocationOverlay;
import com.quavivio.ephone.parse.FollowJSONResponse;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FollowMeActivity extends ExMapActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback{
	private MapView mBMapMapView;
	private TextView titleTv;
	private Button backBtn;
	
	private Button myPlaceBtn; // 显示我的位置
	private Button changeMapBtn; // 切换地图
	
	private Drawable markUser, markMe;
	private UserLocationOverlay friendLocationOverlay;
	private MyLocationOverlay mMyLocationOverlay;
	private List<Overlay> mOverlays;
	private PathOverlay mPathOverlay;
	
	private User friend;
	
	private MKSearch mSearch; // 搜索模块
	
	/**
	 * Label for the pending reverse geocode: "我" for the own marker or the friend's user name.
	 * onGetAddrResult reads it later to pick the toast text.
	 */
	private String clicked;
	
	private boolean isSatelliteMode = false; // 卫星地图

	private ServiceAdapter mServiceAdapter;
	private TimerTask queryLocationTask;
	private Timer timer;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示titlebar
        setContentView(R.layout.activity_follow_me);
        friend = (User)getIntent().getSerializableExtra("com.quavivio.ephone.USER_LOCATION");
        // Without the extra the activity finishes before any map setup, so every later method can
        // assume friend is non-null.
        if (friend == null) {
        	finish();
        	return;
        }
        // Runs before initSearch and initLayout, which use the same map manager and the map view.
        super.initMapActivity(EPhoneApp.mApp.getBMapMan()); 
        initSearch();
        initLayout();
        
        mServiceAdapter = new ServiceAdapter(FollowMeActivity.this, this);
		mServiceAdapter.doBindService();
		
		// Created as a daemon timer; the task is only scheduled in serviceReady, after the service
		// is bound.
		timer = new Timer(true);
		queryLocationTask = new TimerTask(){
			public void run() {
				// Runs on the timer's background thread, not the UI thread.
				mServiceAdapter.follow(friend.id,"");
			}			
		};
    }
    
    private void initLayout() {
    	titleTv = (TextView) findViewById(R.id.titleTv);
    	backBtn = (Button) findViewById(R.id.backBtn);
    	backBtn.setOnClickListener(this);
    	
        mBMapMapView = (MapView) findViewById(R.id.bmapView);
        mBMapMapView.setSatellite(false);
        mOverlays = mBMapMapView.getOverlays();
        
        myPlaceBtn = (Button) findViewById(R.id.my_place_button); 
        changeMapBtn = (Button) findViewById(R.id.change_map_button);
        myPlaceBtn.setOnClickListener(this);
        changeMapBtn.setOnClickListener(this);
        markMe = getResources().getDrawable(R.drawable.follow_me_icon);
        // A drawable is drawn inside its bounds, so it is sized to its intrinsic width and height
        // here or the marker would not appear.
        markMe.setBounds(0, 0, markMe.getIntrinsicWidth(), markMe.getIntrinsicHeight());
        markUser = getResources().getDrawable(R.drawable.follow_user_icon);
        markUser.setBounds(0, 0, markUser.getIntrinsicWidth(), markUser.getIntrinsicHeight());
        
        /********************画轨迹的***********************/
        mPathOverlay = new PathOverlay(mBMapMapView);
        // Added first, so the markers added after it are drawn over the path.
        mOverlays.add(mPathOverlay);
        
        mMyLocationOverlay = new MyLocationOverlay(this, mBMapMapView);
        mMyLocationOverlay.setMarker(markMe);        
        mMyLocationOverlay.setOnTapListenner(new MyLocationOverlay.OnTapListenner() {
			@Override
			public void onTap(GeoPoint point) {
				// Set before the request because the address arrives later in onGetAddrResult,
				// which reads this label.
				clicked = "我";
				mSearch.reverseGeocode(point);
			}
		});
        mOverlays.add(mMyLocationOverlay);
        
        GeoPoint geopoint = LatLonUtil.fromWgs84ToBaidu(friend.lat, friend.lng);
        MapController mMapController = mBMapMapView.getController();
        mMapController.animateTo(geopoint);
        // Opens on the friend's starting position at the closest zoom.
        mMapController.setZoom(mBMapMapView.getMaxZoomLevel());
        
        friendLocationOverlay = new UserLocationOverlay(geopoint, false) {
			@Override
			public boolean onTap(GeoPoint p, MapView mapView) {
				Point point = mapView.getProjection().toPixels(p, null);
				// The tap is projected to screen pixels and tested against the marker image, so
				// only taps on the marker start a lookup, and the friend's stored position is
				// geocoded rather than the tapped point.
				if (hitTest(getUserMarker(), point.x, point.y)) {
					GeoPoint geo = LatLonUtil.fromWgs84ToBaidu(friend.lat, friend.lng);
					mSearch.reverseGeocode(geo);
					clicked = friend.userName;
				}
				return super.onTap(p, mapView);
			}
		};
		friendLocationOverlay.setUserMarker(markUser);
		mOverlays.add(friendLocationOverlay);
		
		// The friend's remark is preferred as the title and the user name is used only when the
		// remark is empty.
		if (!CommonUtil.isEmptyString(friend.friendRemark)) {
			titleTv.setText(friend.friendRemark);
		} else {
			titleTv.setText(friend.userName);
		}
    }
    
    @Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.my_place_button: // 显示我的位置
			// currentLocation stays null until the first fix, so a toast is shown instead of
			// moving the map.
			if (EPhoneApp.currentLocation != null) {
				mBMapMapView.getController().setCenter(LatLonUtil.fromWgs84ToBaidu(EPhoneApp.currentLocation.getLatitude(), EPhoneApp.currentLocation.getLongitude()));
			} else {
				Toast.makeText(this, "正在定位...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.change_map_button: // 切换地图
			// Flips the flag on each press, for example false to true on the first tap, and the
			// map follows it.
			isSatelliteMode = !isSatelliteMode ? true : false;
			mBMapMapView.setSatellite(isSatelliteMode);
			break;
		default:
			break;
		}
    }
    
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void callback(int messageId, Result result) {
		// Null results are ignored, and only request type 1005 is handled below.
		if (result == null) {
			return;
		}
		
		try {
			switch (result.requestType) {
			case 1005:
				if (result.obj != null) {
					FollowJSONResponse resp = (FollowJSONResponse)result.obj;
					if (resp.isSuccess()) {
						if (resp.point != null) {
							// The friend's fields are overwritten with the new point so later
							// marker taps geocode the latest position and show its gps_time.
							mPathOverlay.add(resp.point);
							friend.lat = resp.point.lat;
							friend.lng = resp.point.lng;
        					friend.heart_time = resp.point.heart_time;
        					friend.location_time = resp.point.gps_time;
        					
        					GeoPoint geopoint = LatLonUtil.fromWgs84ToBaidu(friend.lat, friend.lng);
        					friendLocationOverlay.setGeoPoint(geopoint);
        					// Panning only when the point leaves the view keeps the user's own
        					// panning from being reset on every ten-second update.
        					if (!CommonUtil.isSeeable(mBMapMapView, geopoint)) {
        						mBMapMapView.getController().animateTo(geopoint);
        					}
        					// Forces a redraw so the moved marker and longer path appear.
        					mBMapMapView.invalidate();
						}        				
					}
				}				
				break;
			}
		} catch (Exception e) {
			// Any exception from the cast or the overlay update is printed and dropped rather than
			// thrown back to the caller.
			e.printStackTrace();
		}
	}

	@Override
	public void serviceReady() {
		// First request after one second, then one every ten seconds. A TimerTask can be scheduled
		// only once, so this must run once per activity.
		timer.schedule(queryLocationTask, 1000, 10000);
    }
	
	@Override	
    protected void onDestroy() {
		super.onDestroy();
		// Both may still be null when onCreate finished early for a missing friend.
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (timer != null) {
    		timer.cancel();
    	}
	}
	
	private void initSearch() {
		mSearch = new MKSearch();
		// Only the address result is handled; the other search callbacks are left empty.
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener(){
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}
			
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			}
			
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			}
			
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Results with a nonzero error code or a null address produce no toast.
				if (error == 0 && res != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                    // location_time is read as milliseconds since the epoch, so for example 0
                    // would print the epoch start in this pattern.
                    String dataStr = sdf.format(new Date(friend.location_time));
                    // The own-location toast leaves out the timestamp, since friend.location_time
                    // describes the friend, not the device.
                    if ("我".equals(clicked)) {
                        Toast.makeText(FollowMeActivity.this, clicked + ":" + res.strAddr, Toast.LENGTH_LONG).show();
                    } else {
    					Toast.makeText(FollowMeActivity.this, clicked + ":" + res.strAddr + "\n" + dataStr, Toast.LENGTH_LONG).show();
                    }
				}
			}
			
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int iError) {
			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int error) {
			}
		});
	}
}
