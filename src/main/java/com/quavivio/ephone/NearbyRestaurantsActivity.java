/*
 * Lets the user name the restaurant for a photo being published, picking from a list or typing a
 * name, then hands the photo data and the chosen place to DishesActivity. The list is first filled
 * from the bound ServiceAdapter's nearby-restaurant reply (request type 1036). If that reply has
 * fewer than 10 entries and the map bounds from the intent are usable, it is topped up with Baidu
 * nearby searches, one page per scroll to the bottom. A reverse geocode of the current position
 * runs at start and its address is kept for names the user types by hand. The pois list is shared
 * by the callbacks, the row adapter and the click handlers.
 */
package com.quavivio.ephone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.quavivio.ephone.parse.NearbyRestaurantJSONResponse;
import com.quavivio.ephone.parse.Restaurant;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.widget.HeadImageView;

import java.util.List;

public class NearbyRestaurantsActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener  {
	private static final String TAG = NearbyRestaurantsActivity.class.getSimpleName();
	private HeadImageView head;
	private Button backBtn, sendBtn;
	private EditText input;
	private ListView listView;
	private RestaurantAdapter adapter;
	private List<Restaurant> pois;
	private ServiceAdapter mServiceAdapter;
	private MKSearch mSearch = null;
	private String mediaFilePath = "";
	private long captureTime;
	private int topRightLat;
	private int topRightLng;
	private int bottomLeftLat;
	private int bottomLeftLng;
	private double longitude;
	private double latitude;
	private Restaurant selectedRestaurant;
	private String currentPlace;
	private int currentPage;
	private int totalPage;
	private boolean mIsLoadingMore;
	private int mCurrentScrollState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nearby_restaurant);
		initLayout();

		initSearch();
		// Reverse-geocodes the current position, or (0, 0) when there is no fix, after converting
		// it to Baidu coordinates; onGetAddrResult stores the address in currentPlace for use on
		// send.
		mSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(EPhoneApp.currentLocation == null ? 0
				: EPhoneApp.currentLocation.getLatitude(), EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude()));

		Intent data = getIntent();
		Bundle bundle  = data.getExtras();
		if(bundle != null) {
			mediaFilePath = bundle.getString("com.quavivio.ephone.TAKE_PHOTO_PATH");
			captureTime = bundle.getLong("com.quavivio.ephone.TAKE_PHOTO_TIME");
			// The photo coordinates are read only when extras exist, so without a bundle they stay
			// 0 and are still sent on.
			longitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude();
			latitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLatitude();
		}
		
		// Map bounds default to -1 when absent; callback treats any negative bound as "no bounds"
		// and then skips the Baidu top-up.
		topRightLat = data.getIntExtra("com.quavivio.ephone.LAT_TOP_RIGHT", -1);
		topRightLng = data.getIntExtra("com.quavivio.ephone.LNG_TOP_RIGHT", -1);
		bottomLeftLat = data.getIntExtra("com.quavivio.ephone.LAT_BOTTOM_LEFT", -1);
		bottomLeftLng = data.getIntExtra("com.quavivio.ephone.LNG_BOTTOM_LEFT", -1);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		// Uses the cached 80x80 head image if present, otherwise shows a placeholder and lets the
		// view load it through imageCache1.
		Bitmap headBitmap = EPhoneApp.imageCache1.getBitmapFromCache(User.getHeadURL(EPhoneApp.me.userPic, "80x80"));
		if (headBitmap != null) {
			head.setImageBitmap(headBitmap);
		} else {
			head.setLoadingBitmap(R.drawable.explore_photo_placeholder);
			head.setImageCache(EPhoneApp.imageCache1);
			head.loadImage(User.getHeadURL(EPhoneApp.me.userPic, "80x80"));
		}

		adapter = new RestaurantAdapter(this);
		listView.setEmptyView( findViewById(R.id.empty) );
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so the tapped position indexes pois directly; the name
				// goes into the input with the cursor moved to its end.
				selectedRestaurant = pois.get(position);
				input.setText(selectedRestaurant.getName());
				Editable etext = input.getText();
				int p = etext.length();
				Selection.setSelection(etext, p);
			}
		});
	}

	private void initSearch() {
		mSearch = new MKSearch();
		// Each Baidu POI page holds up to 20 results, which is the step that goToPoiPage advances
		// through.
		MKSearch.setPoiPageCapacity(20);
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				// Cleared before checking the error so a failed page does not block the next
				// scroll from asking again.
				mIsLoadingMore = false;
				if (error == 0 && res!=null) {
					List<MKPoiInfo> list = res.getAllPoi();
					totalPage = res.getNumPages();
					currentPage = res.getPageIndex();
					// Page indexes run from 0, so with 3 pages the page at index 2 is the last;
					// removing the scroll listener then stops further page requests.
					if (currentPage == totalPage - 1) {
						listView.setOnScrollListener(null);
					}
					// Results are appended only when the server list already exists, so Baidu
					// entries always follow the server ones in the same list.
					if (list != null && pois != null) {
						for (MKPoiInfo mkInfo : list) {
							Restaurant temp = new Restaurant();
							// Baidu points are converted back to WGS84; index 0 of the array is
							// latitude and index 1 is longitude.
							double[] latLng = LatLonUtil.fromBaiduToWgs84Maybe2(mkInfo.pt);
							temp.setLat(latLng[0]);
							temp.setLng(latLng[1]);
							// Baidu entries carry id "-1", so on send Integer.parseInt gives -1
							// for them.
							temp.setId("-1");
							temp.setName(mkInfo.name);
							temp.setCity(mkInfo.city);
							temp.setAddress(mkInfo.address);
							temp.setPhone(mkInfo.phoneNum);
							pois.add(temp);
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					Log.d(TAG, "error = " + error);
				}
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				if (error == 0 && res!=null) {
					currentPlace = res.strAddr;
				} else {
					Log.d(TAG, "error = " + error);
				}
			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {
				
			}
		});
	}

	private void initLayout() {
		head = (HeadImageView) findViewById(R.id.head);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		input = (EditText) findViewById(R.id.contentEt);
		listView = (ListView) findViewById(R.id.places);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 19 matches the startActivityForResult in onClick, so this screen closes
		// only after DishesActivity reports a successful publish.
		if(resultCode == RESULT_OK && requestCode == 19) {
			if(data.getBooleanExtra("com.quavivio.ephone.PUBLISH_FOOD_SUCCESS", false)) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.sendBtn:
			// When nothing was picked from the list, only the typed name is sent, with no address,
			// id or restaurant coordinates.
			String name = input.getText().toString();
			if(CommonUtil.isEmptyString(name)) {
				Toast.makeText(NearbyRestaurantsActivity.this, "请输入餐馆名称", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(NearbyRestaurantsActivity.this, DishesActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("com.quavivio.ephone.TAKE_PHOTO_PATH", mediaFilePath);
			bundle.putLong("com.quavivio.ephone.TAKE_PHOTO_TIME", captureTime);
			bundle.putDouble("com.quavivio.ephone.TAKE_PHOTO_LNG", longitude);
			bundle.putDouble("com.quavivio.ephone.TAKE_PHOTO_LAT", latitude);
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_NAME", name);
			if(selectedRestaurant != null) {
				// The picked restaurant's details are sent only while the input still equals its
				// name; once the text is edited, the geocoded address and the photo position stand
				// in.
				if(name.equals(selectedRestaurant.getName())) {
					bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ADDRESS", selectedRestaurant.getAddress());
					bundle.putInt("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ID", Integer.parseInt(selectedRestaurant.getId()));
					bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LAT", selectedRestaurant.getLat());
					bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LNG", selectedRestaurant.getLng());
				}
				else {
					bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ADDRESS", currentPlace);
					bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LAT", latitude);
					bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LNG", longitude);
				}
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, 19);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Dropping pois makes RestaurantAdapter.getCount return 0.
		if (pois != null) {
			pois.clear();
			pois = null;
		}
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result == null) {
			return;
		}

		switch (result.requestType) {
		case 1036: {
			if (result.obj != null) {
				NearbyRestaurantJSONResponse tmpList = (NearbyRestaurantJSONResponse) result.obj;
				if(tmpList.getNearbyRestaurants() != null) {
					// The server list itself becomes pois, so later Baidu pages are added to it
					// and the adapter reads it directly.
					pois = tmpList.getNearbyRestaurants();
					// Too few restaurants from the server: add nearby food places from Baidu search
					if(pois.size() < 10) {
						// A break here leaves the switch, so the notifyDataSetChanged below is not
						// reached on this path.
						if(topRightLat < 0 || topRightLng < 0 || bottomLeftLat < 0 || bottomLeftLng < 0) {
							break;
						}

						// Searches within a radius of 500 around the current position converted to
						// Baidu coordinates, or around (0, 0) without a fix.
						mSearch.poiSearchNearBy("美食", LatLonUtil.fromWgs84ToBaidu(EPhoneApp.currentLocation == null ? 0
								: EPhoneApp.currentLocation.getLatitude(), EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude()), 500);
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
								mCurrentScrollState = scrollState;
							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {

								// True once the last visible row reaches the end, e.g. first 12
								// plus 8 visible is at least 20 items.
								boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

								// Requiring a non-idle scroll state means only user scrolling asks
								// for a page, and mIsLoadingMore keeps it to one request until
								// onGetPoiResult clears the flag.
								if(!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
									mIsLoadingMore = true;
									mSearch.goToPoiPage(currentPage + 1);
								}
							}
						});
					}
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		}
	}

	@Override
	public void serviceReady() {
		// Runs once the service is bound; the request takes longitude first, then latitude.
		if(EPhoneApp.currentLocation == null) {
			Toast.makeText(this, "无法获取你的位置", Toast.LENGTH_SHORT).show();
		}
		else {
			mServiceAdapter.getNearbyRestaurants(EPhoneApp.currentLocation == null ? 0
					: EPhoneApp.currentLocation.getLongitude(),EPhoneApp.currentLocation == null ? 0 :  EPhoneApp.currentLocation.getLatitude());
		}
	}

	public class RestaurantAdapter extends BaseAdapter {

		private Context mContext;

		public RestaurantAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			// Null-safe because pois stays null until the first 1036 reply and is set to null
			// again in onDestroy.
			return pois == null ? 0 : pois.size();
		}

		@Override
		public Restaurant getItem(int position) {
			return pois.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view, and keeps its two text views in
			// a ViewHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.restaurants_item, null);
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text1.setText(pois.get(position).getName());
			holder.text2.setText(pois.get(position).getAddress());
			
			return convertView;
		}

		private class ViewHolder {
			public TextView text1;
			public TextView text2;
		}
	}
}
