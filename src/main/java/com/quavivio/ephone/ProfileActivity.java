/*
 * Shows another user's profile from a User passed in the intent, and lets the viewer send a friend
 * request or hand the user back to the caller for tracking. onCreate fills the text fields,
 * chooses which buttons show from friendship, login state and a "tracking" extra, loads the head
 * image through the shared image cache, and turns the user's position into an address. The address
 * comes from the shared address cache or, on a miss, from a reverse-geocode search whose listener
 * fills both the cache and the field. Friend requests go through a bound ServiceAdapter, and
 * callback then updates the buttons and the user's friend flag. The track button ends the activity
 * with RESULT_OK and the user in the result intent.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.quavivio.ephone.parse.AddFriendJSONResponse;
import com.quavivio.ephone.parse.DelFriendJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.HeadImageView;

/**
 * use for other user's profile
 */
public class ProfileActivity extends ExActivity implements View.OnClickListener,
		ServiceAdapter.ServiceAdapterCallback {
	protected static final String TAG = "ProfileActivity";

	private TextView nameField;
	private TextView uidField;
	private TextView remarkField;
	private TextView lastTimeField;
	private TextView addressField;
	private ImageView sexField;
	private HeadImageView photoField;

	private Button backBtn;
	private Button addFriendBtn;
	private Button trackBtn;
	
	private User user;
	private ServiceAdapter mServiceAdapter;
	private ProgressBar progress;

	/**
	 * Created and given its listener in initSearch, which must run before onCreate calls
	 * reverseGeocode.
	 */
	private MKSearch mSearch = null;// 搜索模块

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);

		initLayout();
		// Both run before the user is read, because the code below writes to the views and starts
		// a search.
		initSearch();

		user = (User) getIntent().getSerializableExtra(
				"com.quavivio.ephone.CLICKED_USER");

		// Falls back to the uid when the user has no name.
		nameField.setText(CommonUtil.isEmptyString(user.userName) ? user.uid
				: user.userName);
		uidField.setText(user.uid);
		// "1" shows the female icon and "2" the male icon; any other value keeps the layout's
		// default image.
		if ("1".equals(user.sex))
			sexField.setImageResource(R.drawable.female);
		else if ("2".equals(user.sex))
			sexField.setImageResource(R.drawable.male);

		if (!CommonUtil.isEmptyString(user.signature))
			remarkField.setText(user.signature);

		// user.lastTime must be non-null, or this line throws.
		lastTimeField.setText(UiCommon.INSTANCE.getRelativeTime(user.lastTime.getTime()));

		boolean isTracking = getIntent().getBooleanExtra("tracking", false);
		// A friend gets the track button unless the caller is already tracking; in that case its
		// visibility is left as the layout set it. A non-friend gets the add button instead.
		if (EPhoneApp.isMyFriend(user.uid)) {
			// it's a friend.
			if (!isTracking)
				trackBtn.setVisibility(View.VISIBLE);

			addFriendBtn.setVisibility(View.GONE);
		} else {
			trackBtn.setVisibility(View.GONE);
			addFriendBtn.setVisibility(View.VISIBLE);
		}

		photoField.setLoadingBitmap(R.drawable.explore_photo_placeholder);
		photoField.setImageCache(EPhoneApp.imageCache1);
		photoField.loadImage(User.getHeadURL(user.userPic,"80x80"));

		// Runs after the friend check and overrides it. The null test comes first, so equals is
		// never called against a null uid.
		if (EPhoneApp.uid == null || user.uid.equals(EPhoneApp.uid)) {// not logged in, or it's me.
			addFriendBtn.setVisibility(View.GONE);
		}

		// Degrees become integer millionths, truncated, e.g. 22.543096 → 22543096. LatLonUtil
		// converts the point before it is used for the key and for the search.
		GeoPoint pt = new GeoPoint((int) (user.latitude * 1e6), (int) (user.longitude * 1e6));
		pt = LatLonUtil.fromWgs84ToBaidu(pt);

		// The key joins latitude and longitude in millionths, each divided by 100 with integer
		// division. For example, 22543096 and 114057865 give "225430_1140578". Points that fall in
		// the same cell share one cached address. The same formula is used in onGetAddrResult.
		String key = (pt.getLatitudeE6() / 100) + "_" + (pt.getLongitudeE6() / 100);
		MKAddrInfo cachedAddress = EPhoneApp.addressCache.get(key);
		Log.d(TAG, "key:" + key + "address:" + cachedAddress);
		if (cachedAddress != null) {
			addressField.setText(cachedAddress.strAddr);
			Log.d(TAG, "Get address from cache: key" + key);
		} else {
			addressField.setText(R.string.loading_address);
			// The result arrives later in onGetAddrResult; until then, or if the search fails, the
			// field shows the loading text.
			mSearch.reverseGeocode(pt);
			Log.d(TAG, "fetch from baidu");
		}
		
		mServiceAdapter = new ServiceAdapter(this, this);
		// Binding comes after the UI is built; addFriend ignores clicks until the adapter reports
		// it is ready.
		mServiceAdapter.doBindService();
	}
	
	private void initLayout() {
		nameField = (TextView) findViewById(R.id.nickname);
		uidField = (TextView) findViewById(R.id.uid);
		addressField = (TextView) findViewById(R.id.address);
		lastTimeField = (TextView) findViewById(R.id.lastTime);
		remarkField = (TextView) findViewById(R.id.remark);
		sexField = (ImageView) findViewById(R.id.sex);
		photoField = (HeadImageView) findViewById(R.id.photo);
		trackBtn = (Button) findViewById(R.id.track_button);
		backBtn = (Button) findViewById(R.id.back_button);
		progress = (ProgressBar) findViewById(R.id.progress);
		addFriendBtn = (Button) findViewById(R.id.add_friend_button);
		
		addFriendBtn.setOnClickListener(this);
		trackBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}
	
	private void initSearch() {
		mSearch = new MKSearch();
		// Only onGetAddrResult does anything; the other search callbacks are left empty.
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				if (error == 0 && res != null) {// success
					Log.d(TAG, "onGetAddrResult" + res.geoPt.toString());
					// 实现ui显示地址
					String key = (res.geoPt.getLatitudeE6() / 100) + "_" + (res.geoPt.getLongitudeE6() / 100);
					Log.d(TAG, "onGetAddrResult: key" + key);
					// The result is cached before it is shown, so it is kept even for lookups
					// started by other screens.
					EPhoneApp.addressCache.put(key, res);
					Log.d(TAG, "get address:" + EPhoneApp.addressCache.get(key));
					addressField.setText(res.strAddr);
				} else {
					// On error nothing is cached and the field keeps its loading text.
					Log.d(TAG, "错误号:" + error);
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
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			}
			
			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {
				
			}
		});
	}
	
	/**
	 * Nothing is requested when the service connects; requests start only from button clicks.
	 */
	@Override
	public void serviceReady() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.add_friend_button:
			addFriend();
			break;
		case R.id.track_button:
			// Hands the user back to the calling activity, which receives it through the result
			// intent with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("com.quavivio.ephone.CLICKED_USER", user);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	private void addFriend() {
		// A click before the service is ready is silently dropped.
		if (!mServiceAdapter.isServiceReady()) {
			return;
		}
		if (EPhoneApp.uid != null) {
			Log.d(TAG, "addFriend()");
			// The button stays disabled until the add-friend reply re-enables it, so the user
			// cannot send a second request while one is pending.
			addFriendBtn.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			Toast.makeText(this, "正在发送好友请求…", Toast.LENGTH_SHORT).show();
			mServiceAdapter.addFriend(EPhoneApp.uid, user.uid, "0");
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			// Wrong or null payloads throw inside this try and are only logged.
			try {
				switch (result.requestType) {
				// Reply to addFriend. On success, the uid from the response is added to the app's
				// friend list and the buttons switch to the friend layout.
				case 1008:
					progress.setVisibility(View.GONE);
					addFriendBtn.setEnabled(true);
					AddFriendJSONResponse resp = (AddFriendJSONResponse) result.obj;
					if (null != resp && resp.isSuccess()) {
						EPhoneApp.putToFriendList(resp.getUser().uid);
						Toast.makeText(this, "添加好友成功!", Toast.LENGTH_SHORT).show();
						
						user.isShowAsFriend = true;
						trackBtn.setVisibility(View.VISIBLE);
						addFriendBtn.setVisibility(View.GONE);
					} else {
						Toast.makeText(this, "添加好友失败!", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1009:
					progress.setVisibility(View.GONE);
					// A null payload counts as failure; a payload of another type throws
					// ClassCastException into the catch below.
					boolean isSuccessed = result.obj != null && ((DelFriendJSONResponse) result.obj).isSuccess();
					if (isSuccessed) {
						user.isShowAsFriend = false;
						trackBtn.setVisibility(View.GONE);
						addFriendBtn.setVisibility(View.VISIBLE);
						Toast.makeText(this, "删除好友成功!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "删除好友失败!", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds the adapter bound in onCreate before the activity is torn down.
		mServiceAdapter.doUnbindService();
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
