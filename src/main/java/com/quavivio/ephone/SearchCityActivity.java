/*
 * Lets the user type a city name, geocodes it with Baidu search, centers the map there and asks a
 * bound service for nearby users inside the visible map rectangle. Replies arrive in callback,
 * which drops users with no position and feeds one list to both the list view and a clustering
 * marker overlay. The shared getNearbyStrangerTask runs the viewport query. It is posted when the
 * service becomes ready and after a successful geocode. It is also posted 500 ms after
 * onMapMoveFinish sees a zoom-out or a large pan.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.map.bmap.ClusterMarkerOverlay;
import com.quavivio.ephone.map.bmap.MyLocationOverlay;
import com.quavivio.ephone.parse.NearbyUserJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.widget.SearchBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchCityActivity extends ExMapActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, AdapterView.OnItemClickListener, MKMapViewListener {
	private static final String TAG = "SearchUsersActivity";

	private SearchBar searchBar;
	private Button backBtn;
	private List<User> searchResult;
	private ArrayAdapter<User> searchResultAdapter;
	private ProgressBar progress;

	private Button myPlaceBtn;// 定位我的位置按钮
	private Button changeMapBtn;// 切换街道图层按钮
	private MapView mMapView = null;
	/**
	 * This zoom is applied when the layout is built and again after each successful geocode, so a
	 * city search resets the view to this level.
	 */
	private int zoomLevel = 13;
	
	private MKSearch mSearch = null;	// 搜索模块
	private ServiceAdapter mServiceAdapter;
	private Handler mHandler = new Handler();
	
	private MyLocationOverlay mLocationOverlay;
	private ClusterMarkerOverlay mClusterMarkerOverlay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_city);
		
		// 使用地图sdk前需先初始化BMapManager.
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());
		
		// initLayout has to come first: it assigns mMapView, which regMapViewListener uses, and
		// progress, which the search callbacks use later.
		initLayout();
		initSearch();
		mMapView.regMapViewListener(EPhoneApp.mApp.getBMapMan(), this);
		searchResult = new ArrayList<User>();
		ListView list = (ListView) findViewById(R.id.list);
		// The adapter wraps searchResult itself, so list changes show up once the adapter is
		// notified. Each row shows userName, or uid when the name is empty.
		list.setAdapter(searchResultAdapter = new ArrayAdapter<User>(this, android.R.layout.simple_list_item_1, searchResult) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setText(CommonUtil.isEmptyString(getItem(position).userName) ? getItem(position).uid : getItem(position).userName);
				return v;
			}
		});
		list.setOnItemClickListener(this);
		// The first nearby query is posted from serviceReady once the service connects.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mClusterMarkerOverlay != null)
			mClusterMarkerOverlay.destroy();
		super.onDestroy();
	}
	
	/**
	 * A zero return from geocode only means the request was sent; the map moves and progress hides
	 * later in onGetAddrResult. A nonzero return hides progress at once. The keyword 北京 is sent as
	 * 北京市.
	 */
	private void search(String keyword) {
		if (CommonUtil.isEmptyString(keyword)) {
			Toast.makeText(this, "请输入城市名称", Toast.LENGTH_SHORT).show();
		} else {
			progress.setVisibility(View.VISIBLE);
			if("北京".equals(keyword)) keyword = "北京市";
			int geocodeResult = mSearch.geocode(keyword, "");
			if (geocodeResult == 0) {
				Log.d(TAG, "搜索成功");
			} else {
				progress.setVisibility(View.GONE);
				Toast.makeText(this, "地址解析失败,请重试!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Takes WGS84 corners and passes them as degrees, each E6 value divided by 1E6, so 116400000
	 * becomes 116.4. The order is top-right longitude and latitude, then bottom-left longitude and
	 * latitude, then 10. If the service is not ready, nothing happens and no progress is shown.
	 */
	private void getNearByUser(GeoPoint topRight, GeoPoint bottomLeft) {
		if (mServiceAdapter.isServiceReady()) {
			progress.setVisibility(View.VISIBLE);
			Log.d(TAG, "getNearbyStranger()");
			mServiceAdapter.getNearbyStranger(topRight.getLongitudeE6() / 1E6, topRight.getLatitudeE6() / 1E6, bottomLeft.getLongitudeE6() / 1E6, bottomLeft.getLatitudeE6() / 1E6, 10);
		}
	}
	
	private void initSearch() {
		mSearch = new MKSearch();
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// After the zoom and recenter, any queued viewport query is replaced by one posted
				// at once, so it reads the new visible area when it runs.
				if (error == 0 && res != null) {
					mMapView.getController().setZoom(zoomLevel);
					mMapView.getController().setCenter(res.geoPt);
					mMapView.getController().animateTo(res.geoPt);
					mHandler.removeCallbacks(getNearbyStrangerTask);
					mHandler.post(getNearbyStrangerTask);
				} else {
					Log.d(TAG, "错误号:" + error);
					progress.setVisibility(View.GONE);
					Toast.makeText(SearchCityActivity.this, "地址解析失败,请重试!", Toast.LENGTH_SHORT).show();
				}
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
			public void onGetPoiDetailSearchResult(int type, int iError) {
			}

			@Override
			public void onGetRGCShareUrlResult(String url, int error) {
			}
		});
	}
	
	private void initLayout() {
		progress = (ProgressBar) findViewById(R.id.progress);
		searchBar = (SearchBar) findViewById(R.id.searchBar);
		searchBar.setSearchbarEventListener(new SearchBar.SearchbarEventListener() {
			@Override
			public void onIMESearchClick() {
				String keyword = searchBar.getInputEditText().getText().toString();
				search(keyword);
			}

			@Override
			public void onInputClear() {
			}
		});
		searchBar.getInputEditText().setHint("输入城市名称");
		backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.preLoad();
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDoubleClickZooming(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getController().setZoom(zoomLevel);
		Drawable mDrawable = getResources().getDrawable(R.drawable.people_marker);
		// Bounds are set to the intrinsic size so the marker is drawn at its natural size. The
		// cluster overlay is added below the location overlay.
		mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
		
		mClusterMarkerOverlay = new ClusterMarkerOverlay(mDrawable, mMapView, this);
		
		mMapView.getOverlays().add(mClusterMarkerOverlay);
		
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		
		myPlaceBtn = (Button) findViewById(R.id.my_place_button);
		changeMapBtn = (Button) findViewById(R.id.change_map_button);
		
		myPlaceBtn.setOnClickListener(this);
		changeMapBtn.setOnClickListener(this);
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			try {
				// Two request types are handled: 1010 carries a NearbyUserJSONResponse and 1029
				// carries a plain user list. Any exception is printed and swallowed.
				switch (result.requestType) {
				case 1010:
					progress.setVisibility(View.GONE);
					// When arg2 is -1 the previous results stay in place and only the toast is
					// shown.
					if (result.arg2 == -1) {
						Toast.makeText(SearchCityActivity.this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					} else {
						searchResult.clear();
						List<User> users = filterNoPosition(((NearbyUserJSONResponse) result.obj).getNearbyUsers());
						searchResult.addAll(users);
						// The overlay and the list get the same filtered list instance.
						mClusterMarkerOverlay.setUsers(users);
					}
					break;
				case 1029:
					progress.setVisibility(View.GONE);
					if (result.obj != null) {
						List<User> users = filterNoPosition((ArrayList<User>)result.obj);
						// A null or empty filtered list keeps the old results on screen and shows
						// no message.
						if(users != null && users.size() != 0) {
							searchResult.clear();
							searchResult.addAll(users);
							mClusterMarkerOverlay.setUsers(users);
							searchResultAdapter.notifyDataSetChanged();
							mMapView.invalidate();
						}
					} else {
						Toast.makeText(SearchCityActivity.this, "无相关数据或网络超时,请重试!", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = searchResult.get(position);
		Log.v(TAG, "onItemClick() position：" + position + " user " + user.userName);
		Intent intent = new Intent(SearchCityActivity.this, ProfileActivity.class);
		intent.putExtra("com.quavivio.ephone.CLICKED_USER", user);
		startActivity(intent);
	}
	
	/**
	 * Removes, in place, every user whose latitude or longitude is exactly 0, and returns that
	 * same list. Null input returns null.
	 */
	private List<User> filterNoPosition(List<User> users) {
		if(users == null) return null;
		for(Iterator<User> iter = users.iterator(); iter.hasNext();) {
			User u = iter.next();
			if(u.latitude == 0 || u.longitude == 0) iter.remove();
		}
		return users;
	}

	@Override
	public void serviceReady() {
		mHandler.post(getNearbyStrangerTask);
	}

	/**
	 * Projects the view's top-right pixel (width, 0) and bottom-left pixel (0, height) to map
	 * points, converts both from Baidu coordinates toward WGS84 and requests the users inside.
	 */
	Runnable getNearbyStrangerTask = new Runnable() {
		@Override
		public void run() {
			try {
				// 取可视区域
				GeoPoint gpsTopRight = mMapView.getProjection().fromPixels(mMapView.getWidth(), 0);
				GeoPoint gpsBottomLeft = mMapView.getProjection().fromPixels(0, mMapView.getHeight());
				GeoPoint gpsTopRightPoint = LatLonUtil.fromBaiduToWgs84Maybe(gpsTopRight);
				GeoPoint gpsBottomLeftPoint = LatLonUtil.fromBaiduToWgs84Maybe(gpsBottomLeft);
				getNearByUser(gpsTopRightPoint, gpsBottomLeftPoint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * These hold the state from the previous onMapMoveFinish. oldZoomLevel starts at 0 and
	 * oldCenter at null, so the first call never schedules a query.
	 */
	int oldZoomLevel = 0;
	GeoPoint oldCenter = null;
	@Override
	public void onMapMoveFinish() {
		boolean zoomChanged = false;
		// Only a lower zoom level counts; zooming in alone never triggers a query.
		if (mMapView.getZoomLevel() < oldZoomLevel) zoomChanged = true;
		boolean centerChanged = false;
		GeoPoint center = mMapView.getMapCenter();
		Projection pj = mMapView.getProjection();
		if (oldCenter != null && center != null) {
			Point oldPixel = pj.toPixels(oldCenter, null);
			Point newPixel = pj.toPixels(center, null);
			int xLimit = 120;
			int yLimit = 120;
			// A pan counts when it moves more than 120 screen pixels on either axis under the
			// current projection. A shift of (130, 10) triggers a query and (100, 100) does not.
			if (Math.abs(oldPixel.x - newPixel.x) > xLimit || Math.abs(oldPixel.y - newPixel.y) > yLimit) centerChanged = true;
		}
		// This condition reduces to zoomChanged || centerChanged. Cancelling the pending run
		// before the 500 ms post means a burst of moves yields one request.
		if (zoomChanged || (!zoomChanged && centerChanged)) {
			mHandler.removeCallbacks(getNearbyStrangerTask);
			// 延迟执行
			mHandler.postDelayed(getNearbyStrangerTask, 500);
		}
		oldZoomLevel = mMapView.getZoomLevel();
		oldCenter = new GeoPoint(mMapView.getMapCenter().getLatitudeE6(), mMapView.getMapCenter().getLongitudeE6());
	}
}
