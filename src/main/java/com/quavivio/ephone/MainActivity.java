/*
 * Runs the app's main map screen and routes its data. It binds a service adapter, which sends
 * every server request and returns each answer through `callback`, dispatched by request type. Map
 * moves and radio choices post delayed tasks on `mHandler` that request nearby users, merchants or
 * photos for the visible bounds, and the answers refill the matching overlays. The stored message
 * ids drop photo and merchant answers that have been overtaken by a newer request. Features that
 * need a login record a pending action code, send the user to login, and replay the same click id
 * when the login result comes back. A pull-to-refresh twitter list pages by `pageflag` and
 * `pagetime` and keeps its newest page cached in a local database.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.adapter.TwitterListAdapter;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.bean.MerchantList;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.db.TwitterDatabaseImpl;
import com.quavivio.ephone.db.UploadImageDatabaseImpl;
import com.quavivio.ephone.map.bmap.ClusterMarkerOverlay;
import com.quavivio.ephone.map.bmap.MerchantOverlay;
import com.quavivio.ephone.map.bmap.MerchantOverlayItem;
import com.quavivio.ephone.map.bmap.MyLocationOverlay;
import com.quavivio.ephone.map.bmap.PhotoOverlay;
import com.quavivio.ephone.map.bmap.PhotoOverlayItem;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.parse.NearbyPhotosJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.protocol3537.GetServerTimeResponse;
import com.quavivio.ephone.protocol3537.UploadGPSLBSResponse;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.service.UploadPictureService;
import com.quavivio.ephone.service.UploadService;
import com.quavivio.ephone.util.GPSRecord;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.SettingUtil;
import com.quavivio.ephone.util.ShakeListener;
import com.quavivio.ephone.util.TimeUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.HorizontalScrollPager;
import com.quavivio.ephone.widget.InOutButton;
import com.quavivio.ephone.widget.PullToRefreshBase;
import com.quavivio.ephone.widget.PullToRefreshListView;
import com.quavivio.ephone.widget.SlideMenuLayout;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One object acts as the listener for clicks, service results, map moves, taps on the own-location
 * marker, pull-to-refresh and list element clicks, so every path runs on this activity's fields.
 */
public class MainActivity extends ExMapActivity implements SlideMenuLayout.SlideMenuListener,
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback, MKMapViewListener,
		MyLocationOverlay.OnTapListenner,
		PullToRefreshBase.OnRefreshListener, TwitterListAdapter.OnTwitterElementClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * The LOGIN_ codes are stored in `type` by checkLogin, choose the prompt text in getLoginStr,
	 * and pick which click onActivityResult replays after a successful login (request 1002).
	 */
	private static final int LOGIN_MY_TWITTER = 1;
	private static final int LOGIN_MY_FRIENDS = 2;
	private static final int LOGIN_NEARBY_USER = 3;
	private static final int LOGIN_MESSAGE = 4;
	private static final int LOGIN_SETTING = 5;
	private static final int LOGIN_PUBLISH_TWITTER = 6;
	private static final int LOGIN_UPLOAD_IMAGE = 7;
	private static final int LOGIN_PUBLISH_TRIP = 8;
	private static final int LOGIN_FRIEND_TWITTER = 9;
	private static final int LOGIN_PUBLIC_TWITTER = 10;
	private static final int LOGIN_PUBLISH_FOOD = 11;
	/**
	 * Request code passed to the camera intent. REQUEST_IMAGE_P and REQUEST_IMAGE_D are not
	 * request codes; they go into `requestType` to choose the screen that follows the photo. Their
	 * values overlap the LOGIN_ codes, but the two sets are kept in different fields.
	 */
	private static final int REQUEST_IMAGE_FROM_CAMERA = 1;
	private static final int REQUEST_IMAGE_P = 2;
	private static final int REQUEST_IMAGE_D = 3;
	private RelativeLayout actionBar;
	private LinearLayout buspromptlay;
	private RadioGroup microblogType;
	private Button menuButton, menuItem1, menuItem2, menuItem3, menuItem4,
			menuItem5, menuItem6, backBtn;
	private ImageView menuBg;
	private TextView nickNameTv, headNickNameTv, headAddressTv;
	private Button searchBtn;
	private Button friendsBtn;
	private RelativeLayout homePageBtn, myBtn, friendBtn, addFriendBtn,
			messageBtn, setBtn, newWeiboBtn, friendWeiboBtn;
	/**
	 * Set by a DOWN inside the middle band of the action bar and cleared by any event outside it,
	 * so only a DOWN and an UP that both land in the band open the upload screen.
	 */
	private boolean mPressed;
	private SlideMenuLayout layoutSlideMenu;
	private RelativeLayout contentlay, linelay, userlay;
	private Button myPlaceBtn;
	private Button changeMapBtn;
	private MapController mMapController = null;
	private MyLocationOverlay myLocationOverlay = null;
	private LinearLayout userLocBtn;
	private LinearLayout addFriBtn;

	private ServiceAdapter mServiceAdapter;
	/**
	 * requestType, mediaFilePath and captureTime describe a camera capture in progress. They are
	 * saved in onSaveInstanceState and restored in onCreate so the camera result can still be
	 * handled if the activity is recreated while the camera is open.
	 */
	private int requestType;
	private String mediaFilePath;
	private long captureTime;
	/**
	 * Captured in onPause and applied again in onRestart.
	 */
	private int zoomLevel;
	private GeoPoint center;
	/**
	 * Last merchant list received in callback 1045, handed to the merchant list screen when
	 * friendsBtn is pressed with a merchant radio checked.
	 */
	private ArrayList<Merchant> merchants;

	/**
	 * Nearby users from the launch intent or callback 1004.
	 */
	private ArrayList<User> nearbyList;
	/**
	 * This exact list object is given to the cluster overlay in initLayout, so mergerUserList
	 * refills it in place rather than replacing it.
	 */
	private List<User> copyUserList = new ArrayList<User>();
	private ArrayList<User> userFriendsList;
	/**
	 * The upload record gets a line for each location sent to the server; the history record gets
	 * a line for every location delivered in callback 1007.
	 */
	private GPSRecord gpsUploadRecord;
	private GPSRecord gpsHistoryRecord;
	/**
	 * Set to the wall-clock time when a better location is uploaded.
	 */
	private long lastLocationUpdateTime = 0;
	/**
	 * Base duration in milliseconds for the pie menu animations; every other menu duration is an
	 * offset from it.
	 */
	static final int anicatinoTime = 100;
	/**
	 * Last location sent to the server. It stays null until the first location arrives, and later
	 * fixes are only sent when isBetterLocation ranks them above it.
	 */
	private Location lastUploadPlace;
	
	MapView mMapView = null;
	private List<Overlay> mOverlays;
	/**
	 * Created while the activity is being built, so posted tasks run on the main thread and may
	 * touch views.
	 */
	private Handler mHandler = new Handler();
	private boolean isSatelliteMode = false;
	private ShakeListener mShaker;
	/**
	 * Pending LOGIN_ code remembered by checkLogin for replay after login.
	 */
	private int type;
	private UploadImageDatabaseImpl databaseImpl;
	private Drawable markerTrack, marker;

	/**
	 * Progress dialog opened in initLayout and again on each radio change; callbacks 1014 and 1045
	 * dismiss it whatever their message id.
	 */
	private ProgressDialog dialog;
	private PhotoOverlay mPhotoOverlay;
	private ClusterMarkerOverlay mClusterMarkerOverlay;
	private MerchantOverlay mMerchantOverlay;
	/**
	 * Set from the intrinsic width of the people marker drawable.
	 */
	private int mDistance;

	private IMImageDownloader imageDownloader;

	// newest twitter components
	private PullToRefreshListView mPullToRefreshListView;
	private View headerView;
	private ListView newestTwitterListView;
	private ArrayList<Twitter> newestTwitterList;
	private TwitterListAdapter newestTwitterAdapter;
	private Button nearbyBtn;
	private ImageView userIv;
	private View twitterToastView;
	private TextView twitterToastTv;
	private Toast twitterToast;
	private ProgressBar newestProgress;
	private View footerView;
	/**
	 * Both flags start true, so neither onRefresh nor scroll paging can start a request until the
	 * first 1022 callback clears them.
	 */
	private boolean mIsRefreshing = true;
	private boolean mIsLoadingMore = true;
	/**
	 * Last scroll state from the list; paging is only triggered while the list is not idle.
	 */
	private int mCurrentScrollState;
	// the twitter amount that needs to get from the server one time
	private int reqnum = 10;
	/**
	 * Page direction sent to the server: 0 with time 0 loads the first page, 1 asks for entries
	 * older than the last item's sysTime (load more), and 2 asks for entries newer than the first
	 * item's sysTime (refresh).
	 */
	private int pageflag;
	private long pagetime;
	private TwitterDatabaseImpl twitterDatabaseImpl;
	/**
	 * Mirror of the cached newest page, capped at reqnum entries by cacheTwitterList;
	 * delTwitterList collects the entries pushed out of it so the database can drop them.
	 */
	private ArrayList<Twitter> curTwitterList;
	private ArrayList<Twitter> delTwitterList;

	/**
	 * Read from the launch intent; when true, serviceReady opens the upgrade screen if UiCommon
	 * reports an upgrade.
	 */
	private boolean isCheck;

	/**
	 * Type strings sent with photo and merchant requests; the radio buttons set them before
	 * posting a fetch.
	 */
	private String showPType = "P";
	private String showMType = "Mres";

	/**
	 * Orders merchants by distance from the current location, nearest first. With no location
	 * every pair compares equal, and Collections.sort is stable, so the server order stays as it
	 * was.
	 */
	private Comparator<Merchant> comparatorDist = new Comparator<Merchant>() {
		@Override
		public int compare(Merchant lhs, Merchant rhs) {
			if (EPhoneApp.currentLocation != null) {
				return (int) ((LatLonUtil.getDistance(
						EPhoneApp.currentLocation.getLongitude(),
						EPhoneApp.currentLocation.getLatitude(), lhs.lng,
						lhs.lat) - LatLonUtil.getDistance(
						EPhoneApp.currentLocation.getLongitude(),
						EPhoneApp.currentLocation.getLatitude(), rhs.lng,
						rhs.lat)));
			}
			return 0;
		}
	};

	/**
	 * Puts online users ahead of offline ones. Users with the same online flag compare equal, so a
	 * stable sort keeps their original order within each group.
	 */
	private Comparator<User> comparator = new Comparator<User>() {

		@Override
		public int compare(User lhs, User rhs) {
			if (lhs.online && !rhs.online) {
				return -1;
			} else if (lhs.online == rhs.online) {
				return 0;
			} else {
				return 1;
			}
		}
	};

	/**
	 * Asks for the friend list and then re-posts itself every 300000 ms (5 minutes). If the
	 * request throws a RuntimeException the re-post is skipped and polling stops. onDestroy
	 * removes it.
	 */
	private Runnable fetchFriendsTask = new Runnable() {
		public void run() {
			Log.d(TAG, "fetchFriendsTask");
			try {
				getUserFriendsList();
				mHandler.postDelayed(fetchFriendsTask, 5 * 60 * 1000);
			} catch (RuntimeException e) {
				Log.d(TAG, "service is not bound");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main1);
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());
		isCheck = getIntent().getBooleanExtra(
				"com.quavivio.ephone.CHECK_VERSION_UPDATES", false);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		// start UploadService
		startService(new Intent(this, UploadService.class));
		// start UploadPictureService
		startService(new Intent(this, UploadPictureService.class));
		databaseImpl = new UploadImageDatabaseImpl(this);
		imageDownloader = new IMImageDownloader(0);
		initResources();
		initLayout();
		showLocation(EPhoneApp.currentLocation);

		// The lists from the launch intent are read after initLayout; the cluster overlay already
		// holds copyUserList, so merging fills what it draws.
		nearbyList = (ArrayList<User>) getIntent().getSerializableExtra(
				"com.quavivio.ephone.NEARBY_USERS_LIST");
		userFriendsList = (ArrayList<User>) getIntent().getSerializableExtra(
				"com.quavivio.ephone.FRIENDS_LIST");

		// mergerUserList also needs a non-null friend list, so with no friends extra this merge
		// does nothing.
		if (nearbyList != null && nearbyList.size() > 0) {
			mergerUserList();
		}

		File sd = Environment.getExternalStorageDirectory();
		// Both logs go to an ephone folder on external storage. The upload record gets a null
		// name, leaving the file choice to GPSRecord; the history file is named
		// gps_<yyyyMMddHHmmss>_total.log from the moment the activity starts.
		gpsUploadRecord = new GPSRecord(
				new StringBuilder(sd.getPath()).append("/ephone/").toString(),
				null);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();

		String fileName = "gps_" + sdf.format(date) + "_total.log";
		gpsHistoryRecord = new GPSRecord(
				new StringBuilder(sd.getPath()).append("/ephone/").toString(),
				fileName);

		// A finger lifted on the map closes an open pie menu. Returning false lets the map still
		// pan and zoom on the same gesture.
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isPieMenuShow) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						inAnimation();
					}
				}
				return false;
			}
		});

		// Restores the camera capture state saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			requestType = savedInstanceState.getInt("requestType");
			mediaFilePath = savedInstanceState.getString("mediaFilePath");
			captureTime = savedInstanceState.getLong("captureTime");
		}

		// set upload policy
		if (EPhoneApp.uid != null) {
			SettingUtil setting = new SettingUtil(this, EPhoneApp.uid);
			UploadService.setUploadWifiOnly(setting.isWifiOnly());
		}

		// initialize the shake listener
		final Vibrator vibe = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);
		// A shake hides the bus prompt and counts that as one showing, opens BusActivity with the
		// shake flag, and vibrates for 100 ms. onPause and onResume pause and resume the detector.
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				if(buspromptlay.getVisibility() == View.VISIBLE) {
					buspromptlay.setVisibility(View.GONE);
					UiCommon.INSTANCE.updateBusPromptShowTimes(UiCommon.INSTANCE.getBusPromptShowTimes() + 1);
				}
				Bundle bundle = new Bundle();
				bundle.putBoolean("com.quavivio.ephone.BUS_IS_SHAKE", true);
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, BusActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				vibe.vibrate(100);
			}
		});
		
		// One-time prompt shown only when a certain package is not installed and the prompt was
		// never shown before. The notified flag is stored before the dialog opens, so the prompt
		// cannot return even if it is cancelled.
		if(!checkBusOnlineInstalled() && !UiCommon.INSTANCE.checkBusOnlineNotified()) {
			UiCommon.INSTANCE.updateBusOnlineNotified(true);
			AlertDialog builder = new AlertDialog.Builder(this)
			.setMessage("酷米客公交独立应用已上线，全新的UI设计，体验更佳、数据更准、线路更多、功能更全，欢迎深圳的亲们下载哦!")
			.setCancelable(false)
			.setPositiveButton("下载", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // The download is handed to the bound service adapter, and then the dialog
		        	   // closes.
		        	   mServiceAdapter.downloadBusOnline("http://download.example/android/BusOnline.apk");
		        	   dialog.dismiss();
		           }
		       })
		       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       }).create();
			builder.show();
		}
		checkUmentUpdate();
	}

	/**
	 * Starts the update check with the automatic popup turned off. The listener shows the update
	 * dialog itself and keeps the response on the app object, and only for status 0; other
	 * statuses are ignored.
	 */
	private void checkUmentUpdate() {
		// 检查更新
		UmengUpdateAgent.update(this);
		// 关闭友盟自动提示更新
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					EPhoneApp.mApp.updateInfo = updateInfo;
					UmengUpdateAgent.showUpdateDialog(MainActivity.this,
							updateInfo);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Finds and wires all map-screen views, creates the overlays in a fixed list order, and opens
	 * the progress dialog at once; it is cancelable and is closed by the first photo or merchant
	 * callback.
	 */
	private void initLayout() {
		microblogType = (RadioGroup) findViewById(R.id.microblogTypeGroup);
		dialog = ProgressDialog.show(this, "", "正在获取数据...", true);
		dialog.setCancelable(true);
		// Merchant radios (0 to 2) release and remove the photo overlay and insert the merchant
		// overlay at index 0. Photo radios (3 and 4) do the reverse. Merchant fetches reset the
		// task to the flag-0 instance so callback 1045 fits the map to the results, and
		// removeCallbacks before post stops a queued duplicate fetch.
		microblogType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
						switch (checkedId) {
						case R.id.radio0:
							showMType = "Mres";
							if (mOverlays.contains(mPhotoOverlay)) {
								mPhotoOverlay.release();
								mOverlays.remove(mPhotoOverlay);
							}
							if (!mOverlays.contains(mMerchantOverlay)) {
								mOverlays.add(0, mMerchantOverlay);
							}
							getNearbyMerchantsTask = getNearbyMerchantsTask0;
							mHandler.removeCallbacks(getNearbyMerchantsTask);
							mHandler.post(getNearbyMerchantsTask);
							break;
						case R.id.radio1:
							showMType = "Mhotel";
							friendsBtn.setVisibility(View.VISIBLE);
							if (mOverlays.contains(mPhotoOverlay)) {
								mPhotoOverlay.release();
								mOverlays.remove(mPhotoOverlay);
							}
							if (!mOverlays.contains(mMerchantOverlay)) {
								mOverlays.add(0, mMerchantOverlay);
							}
							getNearbyMerchantsTask = getNearbyMerchantsTask0;
							mHandler.removeCallbacks(getNearbyMerchantsTask);
							mHandler.post(getNearbyMerchantsTask);
							break;
						case R.id.radio2:
							showMType = "Msce";
							friendsBtn.setVisibility(View.VISIBLE);
							if (mOverlays.contains(mPhotoOverlay)) {
								mPhotoOverlay.release();
								mOverlays.remove(mPhotoOverlay);
							}
							if (!mOverlays.contains(mMerchantOverlay)) {
								mOverlays.add(0, mMerchantOverlay);
							}
							getNearbyMerchantsTask = getNearbyMerchantsTask0;
							mHandler.removeCallbacks(getNearbyMerchantsTask);
							mHandler.post(getNearbyMerchantsTask);
							break;
						case R.id.radio3:
							showPType = "P";
							friendsBtn.setVisibility(View.VISIBLE);
							if (mOverlays.contains(mMerchantOverlay)) {
								mMerchantOverlay.release();
								mOverlays.remove(mMerchantOverlay);
							}
							if (!mOverlays.contains(mPhotoOverlay)) {
								mOverlays.add(0, mPhotoOverlay);
							}
							mHandler.removeCallbacks(getNearbyPhotosTask);
							mHandler.post(getNearbyPhotosTask);
							break;
						case R.id.radio4:
							showPType = "ZJ";
							friendsBtn.setVisibility(View.VISIBLE);
							if (mOverlays.contains(mMerchantOverlay)) {
								mMerchantOverlay.release();
								mOverlays.remove(mMerchantOverlay);
							}
							if (!mOverlays.contains(mPhotoOverlay)) {
								mOverlays.add(0, mPhotoOverlay);
							}
							mHandler.removeCallbacks(getNearbyPhotosTask);
							mHandler.post(getNearbyPhotosTask);
							break;
						default:
							break;
						}
					}
				});

		menuBg = (ImageView) findViewById(R.id.menu_bg);
		menuButton = (Button) findViewById(R.id.menu_trigger_button);

		// The menu items are InOutButton widgets held in Button fields; all of them click through
		// onClick.
		menuItem1 = (InOutButton) findViewById(R.id.menu_item_1);
		menuItem2 = (InOutButton) findViewById(R.id.menu_item_2);
		menuItem3 = (InOutButton) findViewById(R.id.menu_item_3);
		menuItem4 = (InOutButton) findViewById(R.id.menu_item_4);
		menuItem5 = (InOutButton) findViewById(R.id.menu_item_5);
		menuItem6 = (InOutButton) findViewById(R.id.menu_item_6);
		menuItem1.setOnClickListener(this);
		menuItem2.setOnClickListener(this);
		menuItem3.setOnClickListener(this);
		menuItem4.setOnClickListener(this);
		menuItem5.setOnClickListener(this);
		menuItem6.setOnClickListener(this);

		layoutSlideMenu = (SlideMenuLayout) findViewById(R.id.layout_slide_menu);
		layoutSlideMenu.setSlideMenuListener(this);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		friendsBtn = (Button) findViewById(R.id.friendsBtn);
		backBtn = (Button) findViewById(R.id.back_button);
		searchBtn.setOnClickListener(this);
		friendsBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mOverlays = mMapView.getOverlays();
		// The last known position is stored as WGS84 degrees and converted to map coordinates. A
		// zero in either value counts as not stored, and the map keeps its default centre.
		SettingUtil setting = new SettingUtil(this, "Preference");
		double[] latlng = setting.getLastLatLng();
		if (latlng[0] != 0 && latlng[1] != 0) {
			mMapController.setCenter(LatLonUtil.fromWgs84ToBaidu(latlng[0],
					latlng[1]));
		}
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDoubleClickZooming(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapController.setZoom(14);

		// The cluster overlay keeps the copyUserList reference, so later in-place changes to that
		// list appear on the next redraw.
		mClusterMarkerOverlay = new ClusterMarkerOverlay(marker, mMapView, this);
		mClusterMarkerOverlay.setUsers(copyUserList);
		mMapView.getOverlays().add(mClusterMarkerOverlay);

		Drawable photoMarker = getResources().getDrawable(R.drawable.photo_icon);
		photoMarker.setBounds(0, 0, photoMarker.getIntrinsicWidth(),
				photoMarker.getIntrinsicHeight());
		mPhotoOverlay = new PhotoOverlay(photoMarker, mMapView, this);
		mMapView.getOverlays().add(mPhotoOverlay);

		// A tapped merchant index must match the same index in getMerchants and getGeoList; the
		// item gets focus and its detail screen opens.
		mMerchantOverlay = new MerchantOverlay(photoMarker, mMapView, this) {
			@Override
			protected boolean onTap(int i) {
				Merchant mer = getMerchants().get(i);
				Bundle bundle = new Bundle();
				bundle.putSerializable("com.quavivio.ephone.MERCHANT_DETAIL", mer);
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MerchantDetailActivity.class);
				intent.putExtras(bundle);
				setFocus(getGeoList().get(i));
				startActivity(intent);
				return true;
			}
		};
		mMapView.getOverlays().add(mMerchantOverlay);
		// Photos passed from the launching screen fill the photo overlay until the first photo
		// callback replaces them.
		mPhotoOverlay
				.setPhotos((List<Microblog>) getIntent().getSerializableExtra(
						"com.quavivio.ephone.PHOTOS_LIST"));
		// The own-location overlay is added last in the overlay list, and tapping it calls onTap.
		myLocationOverlay = new MyLocationOverlay(this, mMapView);
		myLocationOverlay.setOnTapListenner(this);
		myLocationOverlay.setMe(EPhoneApp.me);
		mOverlays.add(myLocationOverlay);

		myPlaceBtn = (Button) findViewById(R.id.my_place_button);
		changeMapBtn = (Button) findViewById(R.id.change_map_button);
		actionBar = (RelativeLayout) findViewById(R.id.actionBar);
		myPlaceBtn.setOnClickListener(this);
		changeMapBtn.setOnClickListener(this);
		// Only the middle band of the action bar counts: x must lie more than two search-button
		// widths from its left edge and two friends-button widths from its right edge. For
		// example, with a left of 0 and a 60 px search button, x must exceed 120. Returning false
		// lets the bar's other touch handling continue.
		actionBar.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (actionBar.getLeft() + searchBtn.getWidth() * 2 < x
							&& actionBar.getRight() - friendsBtn.getWidth() * 2 > x
							&& actionBar.getTop() < y
							&& actionBar.getBottom() > y) {
						if (action == MotionEvent.ACTION_DOWN) {
							mPressed = true;
						}
						if (mPressed && action == MotionEvent.ACTION_UP) {
							mPressed = false;
							// The upload screen opens only while the slide menu is closed. The bar
							// then stops being clickable until onResume turns it back on.
							if (!layoutSlideMenu.isOpening()) {
								startActivity(new Intent(MainActivity.this,
										UploadingPictureActivity.class));
								actionBar.setClickable(false);
							}
						}
					} else {
						mPressed = false;
					}
				}
				return false;
			}

		});

		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		homePageBtn = (RelativeLayout) findViewById(R.id.homePageBtn);
		myBtn = (RelativeLayout) findViewById(R.id.myBtn);
		friendBtn = (RelativeLayout) findViewById(R.id.friendBtn);
		addFriendBtn = (RelativeLayout) findViewById(R.id.addFriendBtn);
		messageBtn = (RelativeLayout) findViewById(R.id.messageBtn);
		setBtn = (RelativeLayout) findViewById(R.id.setBtn);
		newWeiboBtn = (RelativeLayout) findViewById(R.id.newWeiboBtn);
		friendWeiboBtn = (RelativeLayout) findViewById(R.id.friendWeiboBtn);

		// A nickname shows only when a user object exists and the nickname is not empty; otherwise
		// the text invites the user to log in and, through onClickEvent, opens login.
		if (EPhoneApp.me != null && EPhoneApp.nickname != null
				&& !"".equals(EPhoneApp.nickname)) {
			nickNameTv.setText(EPhoneApp.nickname);
		} else {
			nickNameTv.setText("您尚未登录，点击登录");
		}

		nickNameTv.setOnClickListener(this);
		homePageBtn.setOnClickListener(this);
		myBtn.setOnClickListener(this);
		friendBtn.setOnClickListener(this);
		addFriendBtn.setOnClickListener(this);
		messageBtn.setOnClickListener(this);
		setBtn.setOnClickListener(this);
		newWeiboBtn.setOnClickListener(this);
		friendWeiboBtn.setOnClickListener(this);
		contentlay = (RelativeLayout) findViewById(R.id.contentlay);
		buspromptlay = (LinearLayout) findViewById(R.id.buspromptlay);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("requestType", requestType);
		if (mediaFilePath != null) {
			outState.putString("mediaFilePath", mediaFilePath);
		}
		outState.putLong("captureTime", captureTime);
	}

	/**
	 * Must run before initLayout, which passes `marker` to the cluster overlay.
	 */
	private void initResources() {
		markerTrack = getResources().getDrawable(R.drawable.marker);
		marker = getResources().getDrawable(R.drawable.people_marker);
		mDistance = marker.getIntrinsicWidth();
	}

	/**
	 * 显示地图
	 */
	private void showLocation(Location location) {
		// Degrees become E6 integers (latitude 22.5431 becomes 22543100) before conversion to map
		// coordinates. onMapMoveFinish is then called directly, so a jump of more than 120 px
		// triggers a refetch as a drag would. A null location only shows a short toast.
		if (location != null) {
			GeoPoint pt = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			pt = LatLonUtil.fromWgs84ToBaidu(pt);
			mMapController.setCenter(pt);
			onMapMoveFinish();
		} else {
			Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.regMapViewListener(EPhoneApp.mApp.getBMapMan(), null);
		zoomLevel = mMapView.getZoomLevel();
		center = mMapView.getMapCenter();
		mShaker.pause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isNeedInit) {
			if (EPhoneApp.me != null && EPhoneApp.nickname != null
					&& !"".equals(EPhoneApp.nickname)) {
				nickNameTv.setText(EPhoneApp.nickname);
			} else {
				nickNameTv.setText("您尚未登录，点击登录");
			}
			mMapView.getController().setCenter(center);

			if (zoomLevel > 3 && zoomLevel <= 18) {
				mMapView.getController().setZoom(zoomLevel - 1);
			} else {
				mMapView.getController().setZoom(zoomLevel + 1);
			}
			mMapView.getController().setZoom(zoomLevel);
		}
		isNeedInit = true;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(fetchFriendsTask);
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mClusterMarkerOverlay != null) {
			mClusterMarkerOverlay.destroy();
		}
		if (mPhotoOverlay != null) {
			mPhotoOverlay.destroy();
			mPhotoOverlay = null;
		}
		if (mOverlays != null) {
			mOverlays.clear();
		}
		if (userFriendsList != null) {
			userFriendsList.clear();
		}
		if (nearbyList != null) {
			nearbyList.clear();
		}
		if (copyUserList != null) {
			copyUserList.clear();
		}
		if (gpsUploadRecord != null) {
			gpsUploadRecord.close();
		}
		if (gpsHistoryRecord != null) {
			gpsHistoryRecord.close();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (EPhoneApp.me != null) {
			nickNameTv.setText(EPhoneApp.me.userName);
		} else {
			nickNameTv.setText("您尚未登录，点击登录");
		}
		mMapView.regMapViewListener(EPhoneApp.mApp.getBMapMan(), this);
		friendsBtn.setEnabled(true);
		actionBar.setClickable(true);
		try {
			mShaker.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Clicks are routed by view id so onActivityResult can replay a click after login without a
	 * View.
	 */
	public void onClick(View v) {
		int id = v.getId();
		onClickEvent(id);
	}

	private void onClickEvent(int id) {
		// The first branches compare against the ids of field views, and the later ones against
		// fixed R.id values. Opening the search slide menu also makes contentlay visible;
		// onSlideMenuClosed hides it again.
		if (id == searchBtn.getId()) {
			inAnimation();
			contentlay.setVisibility(View.VISIBLE);
			layoutSlideMenu.toggleSlideMenu(SlideMenuLayout.Direction.LEFT);
		} else if (id == friendsBtn.getId()) {
			// Merchant radios pass the last merchant list with a category label. Photo radios send
			// the visible map bounds: pixel (width, 0) is the top-right corner and (0, height) the
			// bottom-left, converted back from map coordinates and divided by 1E6 into degrees.
			switch (microblogType.getCheckedRadioButtonId()) {
			case R.id.radio0:
				Intent intent = new Intent(this, NearbyMerchantsActivity.class);
				intent.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "餐饮");
				startActivity(intent);
				break;
			case R.id.radio1:
				Intent intent2 = new Intent(this, NearbyMerchantsActivity.class);
				intent2.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent2.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "住宿");
				startActivity(intent2);
				break;
			case R.id.radio2:
				Intent intent3 = new Intent(this, NearbyMerchantsActivity.class);
				intent3.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent3.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "景点");
				startActivity(intent3);
				break;
			case R.id.radio3:
				inAnimation();
				GeoPoint topRight0 = LatLonUtil
						.fromBaiduToWgs84Maybe(mMapView.getProjection()
								.fromPixels(mMapView.getWidth(), 0));
				GeoPoint bottomLeft0 = LatLonUtil
						.fromBaiduToWgs84Maybe(mMapView.getProjection()
								.fromPixels(0, mMapView.getHeight()));

				Bundle bundle0 = new Bundle();
				bundle0.putDouble(
						"com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG",
						topRight0.getLongitudeE6() / 1E6);
				bundle0.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT",
						topRight0.getLatitudeE6() / 1E6);
				bundle0.putDouble(
						"com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG",
						bottomLeft0.getLongitudeE6() / 1E6);
				bundle0.putDouble(
						"com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT",
						bottomLeft0.getLatitudeE6() / 1E6);
				bundle0.putString("com.quavivio.ephone.NEARBY_TWITTER_TYPE", showPType);
				Intent intent0 = new Intent();
				intent0.setClass(this, NearbyTwitterActivity.class);
				intent0.putExtras(bundle0);
				startActivity(intent0);
				break;
			case R.id.radio4:
				inAnimation();
				GeoPoint topRight1 = LatLonUtil
						.fromBaiduToWgs84Maybe(mMapView.getProjection()
								.fromPixels(mMapView.getWidth(), 0));
				GeoPoint bottomLeft1 = LatLonUtil
						.fromBaiduToWgs84Maybe(mMapView.getProjection()
								.fromPixels(0, mMapView.getHeight()));

				Bundle bundle1 = new Bundle();
				bundle1.putDouble(
						"com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG",
						topRight1.getLongitudeE6() / 1E6);
				bundle1.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT",
						topRight1.getLatitudeE6() / 1E6);
				bundle1.putDouble(
						"com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG",
						bottomLeft1.getLongitudeE6() / 1E6);
				bundle1.putDouble(
						"com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT",
						bottomLeft1.getLatitudeE6() / 1E6);
				bundle1.putString("com.quavivio.ephone.NEARBY_TWITTER_TYPE", showPType);
				Intent intent1 = new Intent();
				intent1.setClass(this, NearbyTwitterActivity.class);
				intent1.putExtras(bundle1);
				startActivity(intent1);
				break;
			default:
				break;
			}
		} else if (id == myPlaceBtn.getId()) {
			showLocation(EPhoneApp.currentLocation);
		} else if (id == changeMapBtn.getId()) {
			// Flips satellite mode on and off with each press.
			isSatelliteMode = !isSatelliteMode ? true : false;
			mMapView.setSatellite(isSatelliteMode);
		} else if (id == backBtn.getId()) {
			// Leaves the menu_item_6 mode: the search button comes back and photos are fetched
			// again.
			backBtn.setVisibility(View.GONE);
			searchBtn.setVisibility(View.VISIBLE);
			mHandler.post(getNearbyPhotosTask);
		}

		// 下面是解析每一个菜单项的id
		else if (id == R.id.menu_item_1) {
			// Each menu action closes the pie menu before starting its screen.
			if (checkLogin(LOGIN_PUBLISH_TWITTER)) {
				inAnimation();
				Intent intent = new Intent(this, PublishTwitterActivity.class);
				startActivity(intent);
			}

		} else if (id == R.id.menu_item_2) {
			if (checkLogin(LOGIN_UPLOAD_IMAGE)) {
				// The photo path is the upload cache folder plus the MD5 of "IMG_UPLOAD" and a
				// second-resolution timestamp, so two captures in the same second share a file.
				// captureTime and the path stay in fields because the result arrives later in
				// onActivityResult.
				inAnimation();
				// capture an image
				requestType = REQUEST_IMAGE_P;
				captureTime = new Date().getTime();
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(Long.valueOf(captureTime));
				mediaFilePath = UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH
						+ File.separator
						+ UiCommon.INSTANCE.toMd5(("IMG_UPLOAD" + timeStamp)
								.getBytes());

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						UiCommon.INSTANCE.getOutputMediaFileUri(mediaFilePath));
				startActivityForResult(intent, REQUEST_IMAGE_FROM_CAMERA);
			}

		} else if (id == R.id.menu_item_5) {
			if (checkLogin(LOGIN_PUBLISH_FOOD)) {
				// capture an image
				inAnimation();
				requestType = REQUEST_IMAGE_D;
				captureTime = new Date().getTime();
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(Long.valueOf(captureTime));
				mediaFilePath = UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH
						+ File.separator
						+ UiCommon.INSTANCE.toMd5(("IMG_UPLOAD" + timeStamp)
								.getBytes());

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						UiCommon.INSTANCE.getOutputMediaFileUri(mediaFilePath));
				startActivityForResult(intent, REQUEST_IMAGE_FROM_CAMERA);
			}
		}

		// 下面是解析每一个菜单项的id
		else if (id == R.id.menu_item_4) {
			if (checkLogin(LOGIN_PUBLISH_TRIP)) {
				inAnimation();
				Intent intent = new Intent(this, TripDatePickerActivity.class);
				startActivity(intent);
			}
		} else if (id == R.id.menu_item_6) {
			// Swaps the search button for the back button and fetches photos for the current view.
			inAnimation();
			searchBtn.setVisibility(View.GONE);
			backBtn.setVisibility(View.VISIBLE);
			mHandler.post(getNearbyPhotosTask);
		} else if (id == R.id.menu_item_3) {
			inAnimation();
			Intent intent = new Intent();
			intent.setClass(this, BusActivity.class);
			startActivity(intent);
		} else if (id == R.id.homePageBtn) {
			layoutSlideMenu.closeSlideMenu();
		} else if (id == R.id.myBtn) {
			if (checkLogin(LOGIN_MY_TWITTER)) {
				Intent intent = new Intent(this, MyTwitterActivity.class);
				startActivity(intent);
			}
		} else if (id == R.id.friendBtn) {
			// Request code 1003 lets a result code of 4096 bring back an edited friend list.
			if (checkLogin(LOGIN_MY_FRIENDS)) {
				Intent intent = new Intent(this, MyFriendsActivity.class);
				startActivityForResult(intent, 1003);
			}
		} else if (id == R.id.addFriendBtn) {
			// Sends the visible map bounds in degrees under the same extra keys the twitter
			// screens use.
			if (checkLogin(LOGIN_NEARBY_USER)) {
				GeoPoint topRight = LatLonUtil
						.fromBaiduToWgs84Maybe(mMapView.getProjection()
								.fromPixels(mMapView.getWidth(), 0));
				GeoPoint bottomLeft = LatLonUtil
						.fromBaiduToWgs84Maybe(mMapView.getProjection()
								.fromPixels(0, mMapView.getHeight()));
				Bundle bundle = new Bundle();
				bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG",
						topRight.getLongitudeE6() / 1E6);
				bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT",
						topRight.getLatitudeE6() / 1E6);
				bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG",
						bottomLeft.getLongitudeE6() / 1E6);
				bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT",
						bottomLeft.getLatitudeE6() / 1E6);
				Intent intent = new Intent();
				intent.setClass(this, NearbyUserActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (id == R.id.messageBtn) {
			if (checkLogin(LOGIN_MESSAGE)) {
				Intent intent = new Intent(this, MessageActivity.class);
				startActivity(intent);
			}
		} else if (id == R.id.setBtn) {
			if (checkLogin(LOGIN_SETTING)) {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivityForResult(intent, 1006);
			}
		} else if (id == R.id.friendWeiboBtn) {
			if (checkLogin(LOGIN_FRIEND_TWITTER)) {
				Bundle bundle = new Bundle();
				// Type 2 opens the friends' twitter list and type 3 the public one.
				bundle.putInt("com.quavivio.ephone.TWITTER_TYPE", 2);
				Intent intent = new Intent();
				intent.setClass(this, TwitterListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (id == R.id.newWeiboBtn) {
			if (checkLogin(LOGIN_PUBLIC_TWITTER)) {
				Bundle bundle = new Bundle();
				bundle.putInt("com.quavivio.ephone.TWITTER_TYPE", 3);
				Intent intent = new Intent();
				intent.setClass(this, TwitterListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (id == R.id.nearbyBtn) {
			GeoPoint topRight = LatLonUtil
					.fromBaiduToWgs84Maybe(mMapView.getProjection()
							.fromPixels(mMapView.getWidth(), 0));
			GeoPoint bottomLeft = LatLonUtil
					.fromBaiduToWgs84Maybe(mMapView.getProjection()
							.fromPixels(0, mMapView.getHeight()));

			Bundle bundle = new Bundle();
			bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG",
					topRight.getLongitudeE6() / 1E6);
			bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT",
					topRight.getLatitudeE6() / 1E6);
			bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG",
					bottomLeft.getLongitudeE6() / 1E6);
			bundle.putDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT",
					bottomLeft.getLatitudeE6() / 1E6);
			Intent intent = new Intent();
			intent.setClass(this, NearbyTwitterActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (id == R.id.userLocBtn) {
			// Passes the own user converted by User.toBeanUser.
			Intent intent = new Intent(this, UserLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.USER_LOCATION",
					User.toBeanUser(EPhoneApp.me));
			startActivity(intent);
		} else if (id == R.id.nickNameTv) {
			// Login is only offered when no user is logged in; request 1002 returns through
			// onActivityResult.
			if (EPhoneApp.me == null) {
				startActivityForResult(new Intent(this, LoginActivity.class),
						1002);
			}
		}
	}

	@Override
	public void callback(int messageId, com.quavivio.ephone.service.Result result) {
		try {
			if (result != null) {
				switch (result.requestType) {
				case 1003: {
					// 上传位置及时间成功回调
					if (result.obj != null) {
						// Request 1003 answers a location upload and only logs the server's
						// message id.
						UploadGPSLBSResponse mUploadGPSLBSResponse = (UploadGPSLBSResponse) result.obj;
						Log.d(TAG,
								"upload successed! message id: "
										+ mUploadGPSLBSResponse.messageId);
					}
				}
					break;
				case 1004: {
					// 获取附近在线用户回调
					if (result.obj != null) {
						// The own entry is moved to the front and hidden. The overlay is then
						// given nearbyList itself instead of copyUserList, so it shows only nearby
						// users until callback 1006 hands copyUserList back.
						nearbyList = (ArrayList<User>) result.obj;
						putFirstAndSetHide(nearbyList, EPhoneApp.uid);
						if (nearbyList != null && nearbyList.size() > 0) {
							Log.v(TAG, "the size of records is "
									+ nearbyList.size());
							mClusterMarkerOverlay.setUsers(nearbyList);
							mMapView.invalidate();
						}
					}
				}
					break;
				case 1006: {
					// 获取好友列表回调
					if (result.obj != null) {
						// Friends are pushed to the app-wide list, sorted online first, and the
						// own entry is moved to the front and hidden. They are then merged with
						// the nearby users into copyUserList, which becomes the overlay's list
						// again.
						userFriendsList = (ArrayList<User>) result.obj;
						if (userFriendsList != null
								&& userFriendsList.size() != 0) {
							EPhoneApp.updateFriendList(userFriendsList);
							Collections.sort(userFriendsList, comparator);
							putFirstAndSetHide(userFriendsList, EPhoneApp.uid);

							mergerUserList();
							mClusterMarkerOverlay.setUsers(copyUserList);
							mMapView.invalidate(); // 触发OverlayItem
													// draw方法,这样显示好友
						}
					}
				}
					break;
				case 1007: {
					// A location without a time gets one. Before any server time is known, the
					// device clock is used and a server time request goes out when a uid exists;
					// after that the time comes from TimeUtil using the server time and the
					// elapsed realtime stored in callback 1011.
					Location location = (Location) result.obj;

					if (location.getTime() == 0) {
						if (EPhoneApp.serverTime == null) {
							if (EPhoneApp.uid != null) {
								mServiceAdapter.getServerTime(EPhoneApp.uid);
							}
							location.setTime(System.currentTimeMillis());
						} else {
							location.setTime(TimeUtil.syncServerTime(
									EPhoneApp.firstSyncelapsedRealtime,
									EPhoneApp.serverTime.getTime()));
						}
					}
					gpsHistoryRecord.writeGPS(location);
					if (EPhoneApp.me != null) {
						EPhoneApp.me.lastTime = new Date();
						EPhoneApp.me.latitude = location.getLatitude();
						EPhoneApp.me.longitude = location.getLongitude();
					}
					Log.v(TAG,
							"Got New Location from provider:"
									+ location.getProvider());

					// The first fix centres the map on the app's current location and is uploaded.
					// Later fixes are uploaded only when isBetterLocation ranks them above the
					// last uploaded one. previousUploadPlace keeps the old value so the redraw
					// check compares against it.
					Location previousUploadPlace = lastUploadPlace;
					if (lastUploadPlace != null) {
						if (LatLonUtil.isBetterLocation(location,
								lastUploadPlace)) {
							Log.v(TAG, "It's a better location");
							lastUploadPlace = location;
							uploadMyPlace(lastUploadPlace);
							lastLocationUpdateTime = System.currentTimeMillis();
						} else {
							Log.v(TAG, "Not very good!");
						}
					} else {
						Log.v(TAG, "It's first location");
						lastUploadPlace = location;
						showLocation(EPhoneApp.currentLocation);
						uploadMyPlace(lastUploadPlace);
					}
					// 当位置没有更新时，不要去刷新它.
					if (!LatLonUtil.isSamePoint(previousUploadPlace, location)) {
						mMapView.invalidate();
					}
				}
					break;
				case 1011:
					if (result.obj != null) {
						// The server time and the elapsed realtime at receipt are stored as a
						// pair; TimeUtil.syncServerTime needs both.
						GetServerTimeResponse mGetServerTimeResponse = (GetServerTimeResponse) result.obj;
						EPhoneApp.serverTime = mGetServerTimeResponse.serverTime;
						EPhoneApp.firstSyncelapsedRealtime = SystemClock
								.elapsedRealtime();
					}
					break;
				// 查询附近的图片微博数据
				case 1014:
					// The dialog closes even for a stale response, but the overlay is only changed
					// for the latest request. A null result empties the photo overlay and shows a
					// failure toast.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Only the response to the most recent photo request is applied. messageId must
					// equal the id that getNearByPhotos stored.
					if (messageId == getNearbyPhotosTaskID) {
						if (result.obj != null) {
							NearbyPhotosJSONResponse resp = (NearbyPhotosJSONResponse) result.obj;
							if (resp != null && resp.getPhotos() != null) {
								mPhotoOverlay.setPhotos(resp.getPhotos());
								mMapView.invalidate();
							}
						} else {
							Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT)
									.show();
							mPhotoOverlay.setPhotos(new ArrayList<Microblog>());
							mMapView.invalidate();
						}
					}
					break;
				case 1045:
					// Stale merchant answers are dropped by message id. Results are sorted nearest
					// first, and the map is fitted to them only when the current task pointer is
					// the flag-0 instance, so refetches caused by dragging do not move the map
					// away from the user.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					if (messageId == getNearbyMerchantsTaskID) {
						if (result.obj != null) {
							MerchantList merchantList = (MerchantList) result.obj;
							if (merchantList != null
									&& merchantList.merchantList != null) {
								Collections.sort(merchantList.merchantList,
										comparatorDist);
								if (getNearbyMerchantsTask == getNearbyMerchantsTask0
										&& merchantList.merchantList.size() > 0) {
									// A bound of 0 counts as unset and takes the current
									// merchant's value. The span is given in E6 units and the
									// centre is the midpoint: latitudes 22.50 and 22.54 give a
									// span of 40000 and a centre of 22.52.
									double minLat = 0;
									double maxLat = 0;
									double minLng = 0;
									double maxLng = 0;
									double centerLat;
									double centerLng;
									for (Merchant m : merchantList.merchantList) {
										if (minLat == 0)
											minLat = m.lat;
										if (maxLat == 0)
											maxLat = m.lat;
										if (minLng == 0)
											minLng = m.lng;
										if (maxLng == 0)
											maxLng = m.lng;
										if (m.lat < minLat) {
											minLat = m.lat;
										}
										if (m.lat > maxLat) {
											maxLat = m.lat;
										}
										if (m.lng < minLng) {
											minLng = m.lng;
										}
										if (m.lng > maxLng) {
											maxLng = m.lng;
										}
									}
									centerLat = minLat + (maxLat - minLat) / 2;
									centerLng = minLng + (maxLng - minLng) / 2;
									mMapView.getController().zoomToSpan(
											(int) ((maxLat - minLat) * 1E6),
											(int) ((maxLng - minLng) * 1E6));
									mMapView.getController().setCenter(
											LatLonUtil.fromWgs84ToBaidu(
													centerLat, centerLng));
								}
								// Kept for the merchant list screen. A missing list, or a missing
								// response, clears the overlay and shows a failure toast.
								merchants = merchantList.merchantList;
								mMerchantOverlay.setMerchants(merchants);
							} else {
								mMerchantOverlay
										.setMerchants(new ArrayList<Merchant>());
								Toast.makeText(this, "获取数据失败",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							merchants = new ArrayList<Merchant>();
							mMerchantOverlay.setMerchants(merchants);
							Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT)
									.show();
						}
						mMapView.invalidate();
					}
					break;
				case 1041:
					// Nearest photos rebuild the thumbnail strip; an empty list leaves the strip
					// as it is.
					if (result.obj != null) {
						List<Microblog> nlist = (ArrayList<Microblog>) result.obj;
						if (nlist != null && nlist.size() > 0) {
							initNearestPhotos(nlist);
						}
					}
					break;
				case 1022:
					// pageflag 0 with pagetime 0 marks a first load, which replaces both lists and
					// rewrites the cache on a background thread. Otherwise the flags tell the
					// cases apart: load-more appends, refresh prepends, shows a toast with the
					// count and caches the new entries, and any other case appends.
					newestProgress.setVisibility(View.GONE);
					if (result.obj != null) {
						final TwitterList twitter = (TwitterList) result.obj;
						final ArrayList<Twitter> twitters = twitter.twitterList;

						if (pageflag == 0 && pagetime == 0) {
							curTwitterList.clear();
							newestTwitterList.clear();
							curTwitterList.addAll(twitters);
							newestTwitterList.addAll(twitters);
							newestTwitterAdapter.notifyDataSetChanged();
							new Thread() {
								public void run() {
									twitter.userID = EPhoneApp.me.uid;
									twitterDatabaseImpl
											.initCacheTwitterList(twitter);
								}
							}.start();
						} else {
							if (mIsLoadingMore) {
								newestTwitterList.addAll(twitters);
								newestTwitterAdapter.notifyDataSetChanged();
							} else if (mIsRefreshing) {
								if (twitters.size() == 0) {
									twitterToastTv.setText("没有新的微博");
								} else {
									twitterToastTv.setText("您有"
											+ twitters.size() + "条更新");
									newestTwitterList.addAll(0, twitters);
									newestTwitterAdapter.notifyDataSetChanged();
									new Thread() {
										public void run() {
											cacheTwitterList(twitters);
										}
									}.start();
								}
								twitterToast.show();
							} else {
								newestTwitterList.addAll(twitters);
								newestTwitterAdapter.notifyDataSetChanged();
							}
						}
					} else {
						Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
					// Clearing both flags lets the next refresh or page request start; the
					// pull-to-refresh spinner ends here.
					mIsRefreshing = false;
					mIsLoadingMore = false;
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					
					break;
				default:
					break;
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "on callback()", e);
		}

	}

	/**
	 * Removes in place, through the iterator so the list can change during the loop, every user
	 * whose latitude or longitude is exactly 0. It returns the same list; null gives null.
	 */
	private List<User> filterNoPosition(List<User> list) {
		if (list == null)
			return null;
		for (Iterator<User> iterator = list.iterator(); iterator.hasNext();) {
			User user = iterator.next();
			if (user.latitude == 0 || user.longitude == 0) {
				iterator.remove();
			}
		}
		return list;
	}

	@Override
	public void onBackPressed() {
		if (layoutSlideMenu.isOpening()) {
			layoutSlideMenu.closeSlideMenu();
		} else if (isPieMenuShow){
			inAnimation();
		}else {
			final Dialog dialog = new Dialog(this, R.style.MyDialog);
			dialog.setContentView(R.layout.exit_dialog);
			dialog.findViewById(R.id.dialog_left_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this,
									NothingActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("CloseAll", true);
							startActivity(intent);
							dialog.dismiss();
							finish();
						}
					});
			dialog.findViewById(R.id.dialog_right_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	/**
	 * Sends the request only when the service is bound and a user id exists; the answer arrives as
	 * callback 1006.
	 */
	private void getUserFriendsList() {
		if (mServiceAdapter.isServiceReady()) {
			if (EPhoneApp.uid != null) {
				Log.d(TAG, "getUserFriendsList()");
				mServiceAdapter.getMyFriends();
			}
		}
	}

	/**
	 * Moves the first user whose uid matches to index 0, marked online and hidden from the map,
	 * and stops there: [A, B, Me] becomes [Me, A, B]. With no match the list is left as it was.
	 */
	private void putFirstAndSetHide(List<User> users, String uid) {
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if (user.uid != null && user.uid.equals(uid)) {
				users.remove(i);
				user.online = true;
				user.isShowOnMap = false;
				users.add(0, user);
				break;
			}
		}
	}

	/**
	 * Removes only the first user with a matching uid.
	 */
	private void removeUser(List<User> users, String uid) {
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if (user.uid != null && user.uid.equals(uid)) {
				users.remove(i);
				break;
			}
		}
	}

	/**
	 * Writes to the upload log and sends the location only when the service is bound, the location
	 * is non-null and a uid exists; the answer arrives as callback 1003.
	 */
	private void uploadMyPlace(Location location) {
		if (mServiceAdapter.isServiceReady()) {
			if (location != null && EPhoneApp.uid != null) {
				gpsUploadRecord.writeGPS(location);
				Log.d(TAG, "正在上传我的位置:" + location.getLongitude() + ", "
						+ location.getLatitude());
				mServiceAdapter.uploadGPSAndLBS(EPhoneApp.uid, location);
			}
		}

	}

	/**
	 * Set to false after a successful camera capture so the next onRestart keeps the current map
	 * view instead of restoring the saved one.
	 */
	private boolean isNeedInit = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult requestCode = " + requestCode);

		long start = System.currentTimeMillis();
		// mediaFilePath and captureTime here may come from saved state if the activity was
		// recreated while the camera was open.
		if (requestCode == REQUEST_IMAGE_FROM_CAMERA) { // 获得刚拍的照片
			if (resultCode == Activity.RESULT_OK) { // 如果拍照成功
				isNeedInit = false;
				Log.d(TAG, "onActivityResult === mediaFilePath：" + mediaFilePath);
				Bundle bundle = new Bundle();
				bundle.putString("com.quavivio.ephone.TAKE_PHOTO_PATH",
						mediaFilePath);
				bundle.putLong("com.quavivio.ephone.TAKE_PHOTO_TIME", captureTime);
				if (requestType == REQUEST_IMAGE_P) {

					Intent intent = new Intent(MainActivity.this,
							UploadPictureActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (requestType == REQUEST_IMAGE_D) {
					Intent intent = new Intent(MainActivity.this,
							NearbyRestaurantsActivity.class);

					// Unlike the other bound calculations, these corners are not converted with
					// fromBaiduToWgs84Maybe and are sent as E6 integers.
					GeoPoint topRight = mMapView.getProjection().fromPixels(
							mMapView.getWidth(), 0);
					GeoPoint bottomLeft = mMapView.getProjection().fromPixels(
							0, mMapView.getHeight());
					intent.putExtra("com.quavivio.ephone.LAT_TOP_RIGHT",
							topRight.getLatitudeE6());
					intent.putExtra("com.quavivio.ephone.LNG_TOP_RIGHT",
							topRight.getLongitudeE6());
					intent.putExtra("com.quavivio.ephone.LAT_BOTTOM_LEFT",
							bottomLeft.getLatitudeE6());
					intent.putExtra("com.quavivio.ephone.LNG_BOTTOM_LEFT",
							bottomLeft.getLongitudeE6());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) { // 取消拍照
				Toast.makeText(MainActivity.this, "取消拍摄照片", Toast.LENGTH_LONG)
						.show();
			} else { // 拍摄照片失败
				Toast.makeText(MainActivity.this, "拍摄照片失败", Toast.LENGTH_LONG)
						.show();
			}
		} else if (requestCode == 1003 && resultCode == 4096) {
			// 从我的好友返回到首页的时候，刷新地图
			userFriendsList = (ArrayList<User>) data
					.getSerializableExtra("com.quavivio.ephone.FRIENDS_LIST");
			mergerUserList();
		} else if (requestCode == 1004 && resultCode == 4098) {
			// 从上传照片界面返回到首页界面，数据库操作放在子线程中
			Log.d(TAG, "onActivityResult === UPLOAD_IMAGE_RESPONSE_CODE");
			final UploadImage uploadImage = data
					.getParcelableExtra("com.quavivio.ephone.UPLOAD_IMAGE");
			new Thread() {
				public void run() {
					databaseImpl.addUploadImage(uploadImage);
					UploadService.getInstance().produce(uploadImage);
				}
			}.start();
		} else if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
			// 图片从点赞界面返回之后，更新本地数据
			if (data != null) {
				// The like state is copied only when the overlay item at the returned index still
				// holds a photo whose id ends with the returned id, so a list that changed in the
				// meantime is not patched with the wrong photo.
				Microblog p = (Microblog) data
						.getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");
				int clickNum = data.getIntExtra(
						"com.quavivio.ephone.CLICKED_PHOTO_NUM", -1);
				if (clickNum != -1 && clickNum < mPhotoOverlay.size()) {
					try {
						PhotoOverlayItem item = mPhotoOverlay.getItem(clickNum);
						if (item != null) {
							Microblog m = item.getPhoto();
							if (m != null && m.getId().endsWith(p.getId())) {
								m.setLikecount(p.getLikecount());
								m.setLiked(p.isLiked());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
			// Position is an index into newestTwitterList (already shifted past the header rows by
			// the click handler). The item changes only when the like count grew, and only
			// positions below reqnum, which are the cached page, are written to the database.
			Microblog microblog = (Microblog) data
					.getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");
			int position = data.getIntExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM",
					-1);

			if(position != -1) {
				Twitter twitter = newestTwitterList.get(position);
				if(microblog.getLikecount() > twitter.likecount) {
					twitter.likecount = microblog.getLikecount();
					twitter.liked = true;
					newestTwitterAdapter.notifyDataSetChanged();
					if(position < reqnum) {
						twitter.userID = EPhoneApp.me.uid;
						twitterDatabaseImpl.updateTwitter(twitter);
					}
				}
			}
		} else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
			// After login the Wi-Fi-only policy of the new user is applied to both upload
			// services, then the click held in `type` is replayed so the action the user first
			// chose goes on.
			if(EPhoneApp.uid != null) {
				SettingUtil setting = new SettingUtil(this, EPhoneApp.uid);
				UploadService.setUploadWifiOnly(setting.isWifiOnly());
				if(UploadPictureService.getInstance() != null) {
					UploadPictureService.getInstance().setWifiOnly(setting.isWifiOnly());
				}
			}
			switch(type) {
			case LOGIN_MY_TWITTER:
				onClickEvent(R.id.myBtn);
				break;
			case LOGIN_MY_FRIENDS:
				onClickEvent(R.id.friendBtn);
				break;
			case LOGIN_NEARBY_USER:
				onClickEvent(R.id.addFriendBtn);
				break;
			case LOGIN_MESSAGE:
				onClickEvent(R.id.messageBtn);
				break;
			case LOGIN_SETTING:
				onClickEvent(R.id.setBtn);
				break;
			case LOGIN_PUBLISH_TWITTER:
				onClickEvent(R.id.menu_item_1);
				break;
			case LOGIN_UPLOAD_IMAGE:
				onClickEvent(R.id.menu_item_2);
				break;
			case LOGIN_PUBLISH_TRIP:
				onClickEvent(R.id.menu_item_4);
				break;
			case LOGIN_FRIEND_TWITTER:
				onClickEvent(R.id.friendWeiboBtn);
				break;
			case LOGIN_PUBLIC_TWITTER:
				onClickEvent(R.id.newWeiboBtn);
				break;
			case LOGIN_PUBLISH_FOOD:
				onClickEvent(R.id.menu_item_5);
				break;
			default:
				break;
			}
		}
		Log.d(TAG, "onActivityResult()" + (System.currentTimeMillis() - start));
	}

	/**
	 * copyUserList is the list handed to mClusterMarkerOverlay in initLayout. It is refilled in
	 * place, from the nearby and friend lists, and only when both lists are present.
	 */
	private void mergerUserList() {
		// Nearby users come first; a friend is added only when no equal user is already in the
		// list, so duplicates follow User.equals.
		if (nearbyList != null && userFriendsList != null) {
			copyUserList.clear();
			copyUserList.addAll(nearbyList);
			for (User friend : userFriendsList) {
				if (!copyUserList.contains(friend)) {
					copyUserList.add(friend);
				}
			}
		}
	}

	/**
	 * Coordinates go out in degrees with a limit of 10 users; the answer arrives as callback 1004.
	 */
	private void getNearByUser(GeoPoint topRight, GeoPoint bottomLeft) {
		if (mServiceAdapter.isServiceReady()) {
			Log.d(TAG, "getNearByUser()");
			mServiceAdapter.getNearbyUsers(topRight.getLongitudeE6() / 1E6,
					topRight.getLatitudeE6() / 1E6,
					bottomLeft.getLongitudeE6() / 1E6,
					bottomLeft.getLatitudeE6() / 1E6, 10);

		}
	}

	/**
	 * Both ids are -1 until the first request; callbacks 1014 and 1045 drop any response whose
	 * message id differs from the stored one.
	 */
	private int getNearbyPhotosTaskID = -1;

	private int getNearbyMerchantsTaskID = -1;

	private void getNearByPhotos(GeoPoint topRight, GeoPoint bottomLeft) {
		if (mServiceAdapter.isServiceReady()) {
			Log.d(TAG, "getNearbyPhotos()");
			// The id returned by the service is stored so that only the answer to this latest
			// request updates the overlay.
			getNearbyPhotosTaskID = mServiceAdapter.getNearbyPhotos(showPType,
					topRight.getLongitudeE6() / 1E6,
					topRight.getLatitudeE6() / 1E6,
					bottomLeft.getLongitudeE6() / 1E6,
					bottomLeft.getLatitudeE6() / 1E6, reqnum);
		}
	}

	/**
	 * Reads the map bounds when it runs, not when posted, so a delayed post uses the view at that
	 * moment.
	 */
	Runnable getNearbyUserTask = new Runnable() {
		@Override
		public void run() {
			try {
				GeoPoint topRight = mMapView.getProjection().fromPixels(
						mMapView.getWidth(), 0);
				GeoPoint bottomLeft = mMapView.getProjection().fromPixels(0,
						mMapView.getHeight());
				getNearByUser(LatLonUtil.fromBaiduToWgs84Maybe(topRight),
						LatLonUtil.fromBaiduToWgs84Maybe(bottomLeft));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Two fixed instances differ only by flag. Flag 0 is used for radio changes and serviceReady,
	 * and callback 1045 fits the map to its results; flag 1 is used for map moves. The pointer is
	 * compared by identity at callback time.
	 */
	private Runnable getNearbyMerchantsTask0 = new GetNearbyMerchantsTask(0);
	private Runnable getNearbyMerchantsTask1 = new GetNearbyMerchantsTask(1);
	private Runnable getNearbyMerchantsTask = getNearbyMerchantsTask0;

	/**
	 * 获取服务器附近商户列表
	 */
	private class GetNearbyMerchantsTask implements Runnable {
		/**
		 * Passed to the server as the last argument of nearbyMerchant.
		 */
		private int flag = 1;

		public GetNearbyMerchantsTask(int flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			try {
				if (mServiceAdapter.isServiceReady()) {
					Log.d(TAG, "getNearbyMerchants()");
					GeoPoint topRight = LatLonUtil
							.fromBaiduToWgs84Maybe(mMapView.getProjection()
									.fromPixels(mMapView.getWidth(), 0));
					GeoPoint bottomLeft = LatLonUtil
							.fromBaiduToWgs84Maybe(mMapView.getProjection()
									.fromPixels(0, mMapView.getHeight()));
					getNearbyMerchantsTaskID = mServiceAdapter
							.nearbyMerchant(topRight.getLongitudeE6() / 1E6,
									topRight.getLatitudeE6() / 1E6,
									bottomLeft.getLongitudeE6() / 1E6,
									bottomLeft.getLatitudeE6() / 1E6, "",
									showMType, reqnum, flag);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Zoom and centre as they were at the end of the previous onMapMoveFinish call.
	 */
	int oldZoomLevel = 0;
	GeoPoint oldCenter = null;
	private boolean isFirst = true;

	@Override
	public void onMapMoveFinish() {
		boolean zoomedOut = false;
		boolean centerMoved = false;
		if (mMapView.getZoomLevel() < oldZoomLevel) {
			zoomedOut = true;
		} else {
			zoomedOut = false;
		}

		GeoPoint newCenter = mMapView.getMapCenter();
		Projection p = mMapView.getProjection();
		if (oldCenter != null && newCenter != null) {
			Log.d(TAG,
					"new center:" + newCenter.getLatitudeE6() + ", "
							+ newCenter.getLongitudeE6() + "hash:"
							+ newCenter.hashCode());
			Log.d(TAG,
					"old center:" + oldCenter.getLatitudeE6() + ", "
							+ oldCenter.getLongitudeE6() + "hash:"
							+ oldCenter.hashCode());
			Point oldPoint = p.toPixels(oldCenter, null);
			Point newPoint = p.toPixels(newCenter, null);
			Log.d(TAG, "old point: x " + oldPoint.x + ", y " + oldPoint.y);
			Log.d(TAG, "new point: x " + newPoint.x + ", y " + newPoint.y);
			// 移动大于待定阀值之后获取数据
			if (Math.abs(oldPoint.x - newPoint.x) > 120
					|| Math.abs(oldPoint.y - newPoint.y) > 120) {
				centerMoved = true;
			}
		}
		if (zoomedOut || (!zoomedOut && centerMoved)) {
			switch (microblogType.getCheckedRadioButtonId()) {
			case R.id.radio0:
			case R.id.radio1:
			case R.id.radio2:
				// Remove-then-post with a 500 ms delay debounces fast drags into one request.
				// Moves switch the merchant task to the flag-1 instance so the results do not
				// refit the map.
				mHandler.removeCallbacks(getNearbyMerchantsTask);
				getNearbyMerchantsTask = getNearbyMerchantsTask1;
				mHandler.postDelayed(getNearbyMerchantsTask, 500);
				break;
			case R.id.radio3:
			case R.id.radio4:
				mHandler.removeCallbacks(getNearbyPhotosTask);
				mHandler.postDelayed(getNearbyPhotosTask, 500);
				break;
			default:
				break;
			}
		}

		oldZoomLevel = mMapView.getZoomLevel();
		// A new GeoPoint copies the centre's values instead of keeping the map's object.
		oldCenter = new GeoPoint(mMapView.getMapCenter().getLatitudeE6(),
				mMapView.getMapCenter().getLongitudeE6());
		Log.d(TAG,
				"old center:" + oldCenter.getLatitudeE6() + ", "
						+ oldCenter.getLongitudeE6());
	}

	/**
	 * Tapping the own-location marker opens the user's own twitter list, but only when a user is
	 * logged in.
	 */
	public void onTap(GeoPoint gp) {
		if (EPhoneApp.me != null) {
			startActivity(new Intent(this, MyTwitterActivity.class));
		}
	}

	/**
	 * 请求的返回值作为 Task 标识
	 */
	Runnable getNearbyPhotosTask = new Runnable() {
		@Override
		public void run() {
			// Bounds are read when the task runs, so the 500 ms delayed posts from onMapMoveFinish
			// use the map as it is then.
			try {
				GeoPoint topRight = mMapView.getProjection().fromPixels(
						mMapView.getWidth(), 0);
				GeoPoint bottomLeft = mMapView.getProjection().fromPixels(0,
						mMapView.getHeight());
				getNearByPhotos(LatLonUtil.fromBaiduToWgs84Maybe(topRight),
						LatLonUtil.fromBaiduToWgs84Maybe(bottomLeft));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * True while the pie menu items are shown; the map touch listener, onBackPressed and
	 * inAnimation read it.
	 */
	boolean isPieMenuShow = false;

	@Override
	public void serviceReady() {
		uploadMyPlace(EPhoneApp.currentLocation);
		mHandler.post(fetchFriendsTask);
		mHandler.post(getNearbyUserTask);
		getNearbyMerchantsTask = getNearbyMerchantsTask0;
		mHandler.post(getNearbyMerchantsTask);
		if(isCheck && UiCommon.INSTANCE.isUpgrade()) {
			startActivity(new Intent(this, UpgradeActivity.class));
		}
	}

	@Override
	public void onSlideMenuOpened() {
	}

	@Override
	public void onSlideMenuClosed() {
		// Hides contentlay only when the menu that closed was the left one, which searchBtn
		// opened.
		if (layoutSlideMenu.getmDirection() == SlideMenuLayout.Direction.LEFT) {
			contentlay.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onContentTouchedWhenOpening() {
		return false;
	}

	/** 为某一View设置显示动画 */
	private void setOutAnimation(final View view, int duration) {
		// The item slides from the point that lines it up with the menu button to its laid-out
		// place. With an item leftMargin of 100, a button leftMargin of 20, a button width of 60
		// and an item width of 50, startX = -100 + 20 + 60 - 50 = -70.
		view.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		ViewGroup.MarginLayoutParams layoutParamsMenuButton = (ViewGroup.MarginLayoutParams) menuButton
				.getLayoutParams();

		// 从x的 [menu透明按钮width - view的width] 平移到 0
		float startX = -layoutParams.leftMargin
				+ layoutParamsMenuButton.leftMargin + menuButton.getWidth()
				- view.getWidth();
		float endX = 0;
		// 从y的 [view的width- menu透明按钮width] 平移到 0
		float startY = layoutParams.bottomMargin
				- layoutParamsMenuButton.bottomMargin - menuButton.getWidth()
				+ view.getWidth();
		float endY = 0;
		TranslateAnimation animation = new TranslateAnimation(startX, endX,
				startY, endY);

		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/** 为某一View设置隐藏动画 */
	private void setInAnimation(final View view, int duration) {
		// The reverse slide, combined with five full turns (1800 degrees) around the item's own
		// centre; the item is set GONE when the slide ends. The AnimationSet shares one
		// interpolator across both parts.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		ViewGroup.MarginLayoutParams layoutParamsMenuButton = (ViewGroup.MarginLayoutParams) menuButton
				.getLayoutParams();
		float startX = 0;
		float endX = -layoutParams.leftMargin
				+ layoutParamsMenuButton.leftMargin + menuButton.getWidth()
				- view.getWidth();
		float startY = 0;
		float endY = layoutParams.bottomMargin
				- layoutParamsMenuButton.bottomMargin - menuButton.getWidth()
				+ view.getWidth();
		TranslateAnimation animation = new TranslateAnimation(startX, endX,
				startY, endY);
		animation.setDuration(duration);
		animation.setFillAfter(false);
		animation.setFillBefore(false);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		float centerX = view.getWidth() / 2.0f;
		float centerY = view.getHeight() / 2.0f;
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360 * 5,
				centerX, centerY);
		rotateAnimation.setDuration(duration);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setFillBefore(false);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(rotateAnimation);
		set.addAnimation(animation);
		view.startAnimation(set);
	}

	/**
	 * Turns the trigger button, marks the menu open, fades the background in and keeps it visible
	 * with fillAfter, and staggers the three items at 100, 120 and 130 ms.
	 */
	private void outAnimation() {

		showRotateAnimation(isPieMenuShow);

		isPieMenuShow = true;

		// 渐变展示启动效果
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setFillAfter(true);
		anim.setDuration(anicatinoTime);
		menuBg.startAnimation(anim);

		// 按钮扇形展示
		setOutAnimation(menuItem1, anicatinoTime);
		setOutAnimation(menuItem2, anicatinoTime + 20);
		setOutAnimation(menuItem3, anicatinoTime + 30);
	}

	private void inAnimation() {
		// Does nothing when the menu is already closed. Items close over 220, 240 and 260 ms, and
		// the background fades over 280 ms.
		if (isPieMenuShow) {

			showRotateAnimation(isPieMenuShow);

			isPieMenuShow = false;

			// 渐变消失的动画
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setFillAfter(false);
			anim.setDuration(anicatinoTime + 180);
			menuBg.startAnimation(anim);

			// 按钮扇形合并
			setInAnimation(menuItem1, anicatinoTime + 120 );
			setInAnimation(menuItem2, anicatinoTime +140 );
			setInAnimation(menuItem3, anicatinoTime + 160);
		}
	}

	/**
	 * Toggles the pie menu open or closed from its current state.
	 */
	public void show(View view) {
		if (!isPieMenuShow) {
			outAnimation();
		} else {
			inAnimation();
		}
	}

	private void showRotateAnimation(boolean sign) {
		// Closed to open turns the button from 0 to 405 degrees, and back the other way, over 320
		// ms; fillAfter holds the 45-degree pose while the menu is open.
		float centerX = menuButton.getWidth() / 2.0f;
		float centerY = menuButton.getHeight() / 2.0f;
		RotateAnimation rotateAnimation = null;
		if (!sign) {
			rotateAnimation = new RotateAnimation(0, 360 + 45, centerX,
					centerY);
		} else {
			rotateAnimation = new RotateAnimation(360 + 45, 0, centerX,
					centerY);
		}
		rotateAnimation.setDuration(anicatinoTime + 220);
		rotateAnimation.setFillAfter(true);
		menuButton.startAnimation(rotateAnimation);
	}

	// newest twitter

	private void initNewestTwitter() {

		// initial attributes
		imageDownloader = new IMImageDownloader(0);
		// Reads fields of EPhoneApp.me directly, so it needs a logged-in user.
		twitterDatabaseImpl = new TwitterDatabaseImpl(this);
		newestProgress = (ProgressBar) findViewById(R.id.newestProgress);
		nearbyBtn = (Button) findViewById(R.id.nearbyBtn);
		nearbyBtn.setOnClickListener(this);

		// initial toast
		twitterToastView = getLayoutInflater().inflate(R.layout.twitter_toast, null);
		twitterToastTv = (TextView) twitterToastView
				.findViewById(R.id.twitterToastTv);
		twitterToast = new Toast(this);
		twitterToast.setView(twitterToastView);
		twitterToast.setGravity(
				Gravity.FILL_HORIZONTAL | Gravity.TOP,
				0,
				(int) UiCommon.INSTANCE.convertDip2Pixel(40));
		twitterToast.setDuration(Toast.LENGTH_SHORT);

		// initial refreshable listview
		mPullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.newestTwitterPullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(this);
		newestTwitterListView = mPullToRefreshListView.getRefreshableView();
		newestTwitterListView.setFadingEdgeLength(0);
		newestTwitterListView.setCacheColorHint(0);
		newestTwitterListView.setSelector(new ColorDrawable(0));
		newestTwitterListView.setFastScrollEnabled(true);
		newestTwitterListView.setDividerHeight(0);

		// header for the top of the listview
		headerView = LayoutInflater.from(this).inflate(
				R.layout.twitter_header, null);
		userlay = (RelativeLayout) headerView.findViewById(R.id.userlay);
		linelay = (RelativeLayout) headerView.findViewById(R.id.linelay);

		// Waits for the first layout pass that gives linelay a width, removes itself so it runs
		// once, then sets userlay's left margin to 5 dp plus half that width.
		ViewTreeObserver vto = linelay.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (linelay.getWidth() > 0) {
					linelay.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userlay
							.getLayoutParams();
					lp.leftMargin = (int) UiCommon.INSTANCE
							.convertDip2Pixel(5)
							+ linelay.getWidth()
							/ 2;
					userlay.setLayoutParams(lp);
				}
			}
		});

		userIv = (ImageView) headerView.findViewById(R.id.userIv);
		// The avatar URL is the user's picture base with "_80x80.jpg" appended.
		imageDownloader.loadRoundedCornerImage(new StringBuilder(String.valueOf(EPhoneApp.me.userPic))
		.append("_").append("80x80").append(".jpg").toString(), userIv, true, (int) UiCommon.INSTANCE.convertDip2Pixel(90));
		headNickNameTv = (TextView) headerView.findViewById(R.id.headNickNameTv);
		headAddressTv = (TextView) headerView.findViewById(R.id.headAddressTv);
		headNickNameTv.setText(EPhoneApp.me.userName);
		headAddressTv.setText(new StringBuilder(String.valueOf(EPhoneApp.me.city)).append("，").append(EPhoneApp.me.t_count).append("个分享").toString());

		userLocBtn = (LinearLayout) headerView.findViewById(R.id.userLocBtn);
		addFriBtn = (LinearLayout) headerView.findViewById(R.id.addFriBtn);
		userLocBtn.setOnClickListener(this);
		addFriBtn.setVisibility(View.GONE);

		// listview header and footer
		newestTwitterListView.addHeaderView(headerView);
		footerView = LayoutInflater.from(this).inflate(
				R.layout.load_more_footer, null);
		// The footer stays hidden until scroll paging starts a load-more request.
		footerView.setVisibility(View.GONE);
		newestTwitterListView.setFooterDividersEnabled(false);
		newestTwitterListView.addFooterView(footerView);

		// initial twitter data and set listview adapter
		curTwitterList = new ArrayList<Twitter>();
		delTwitterList = new ArrayList<Twitter>();
		newestTwitterList = new ArrayList<Twitter>();

		// Text width for items is 90 percent of the screen minus 20 dp: a 720 px screen at density
		// 2 gives 648 - 40 = 608 px.
		newestTwitterAdapter = new TwitterListAdapter(this, newestTwitterList,
				(int) (UiCommon.INSTANCE.getScreenWidthPixels(this) * 0.9)
						- (int) UiCommon.INSTANCE.convertDip2Pixel(20), this);
		newestTwitterListView.setAdapter(newestTwitterAdapter);
		newestTwitterListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				boolean isOnLast = false;
				// Paging starts when the last row is visible, the list is moving and no request is
				// in flight. It asks for older entries (pageflag 1) before the sysTime of the last
				// item.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					isOnLast = true;
				}

				// 滑到底部时加载更多
				if (mIsRefreshing || mIsLoadingMore || !isOnLast
						|| mCurrentScrollState == SCROLL_STATE_IDLE) {
					return;
				} else {
					mIsLoadingMore = true;
					newestProgress.setVisibility(View.VISIBLE);
					footerView.setVisibility(View.VISIBLE);
					pageflag = 1;
					pagetime = newestTwitterList.get(
							newestTwitterList.size() - 1).sysTime;

					mServiceAdapter.getNewestTwitter(EPhoneApp.uid, pageflag,
							pagetime, reqnum);

				}
			}
		});
		
		newestTwitterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(newestTwitterList != null
						&& newestTwitterList.size() > 0) {
					// Positions 0 and 1 belong to rows ahead of the first twitter, so position 2
					// is index 0; other positions are ignored. Request code 17 brings back the
					// like state.
					if (position >= 2 && position - 2 < newestTwitterList.size()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, NearbyPhotoActivity.class);
					Twitter twitter = newestTwitterList.get(position - 2);
					intent.putExtra(
							"com.quavivio.ephone.CLICKED_PHOTO", UiCommon.INSTANCE.convertTwitter2Photo(twitter));
					intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", position - 2);
					intent.putExtra("SHOW_COMMENT_BAR", true);

					startActivityForResult(intent, 17);
				}
				}
			}
			
		});
	}

	@Override
	public void onRefresh() {
		// Ignored while a request is running. An empty list asks for the first page (flag 0, time
		// 0), which callback 1022 treats as a full replace; otherwise it asks for entries newer
		// than the first item's sysTime (flag 2).
		if (!mIsRefreshing && !mIsLoadingMore) {

			mIsRefreshing = true;
			pageflag = (newestTwitterList == null || newestTwitterList.size() == 0) ? 0 : 2;
			pagetime = (newestTwitterList == null || newestTwitterList.size() == 0) ? 0 : newestTwitterList.get(0).sysTime;
			mServiceAdapter.getNewestTwitter(EPhoneApp.uid, pageflag, pagetime, reqnum);

			mPullToRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(
							getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL));
		}

	}

	// 缓存查询的微博到数据库中
	private synchronized void cacheTwitterList(final ArrayList<Twitter> twitterList) {
		// Adds new twitters to the front of curTwitterList, keeping at most reqnum entries. Each
		// full step moves the current last entry into delTwitterList. Inserting from the end keeps
		// server order: ten cached c1..c10 plus new [n1, n2] become [n1, n2, c1..c8] with c10 and
		// c9 deleted.
		if(twitterList == null || twitterList.size() == 0) {
			return;
		}
		for(int i = 0; i < twitterList.size(); i++) {
			Log.d(TAG, "twitterList twitter id: " + twitterList.get(i).id + " i：" + i);
		}
		for(int j = 0; j < curTwitterList.size(); j++) {
			Log.d(TAG, "curTwitterList twitter id：" + curTwitterList.get(j).id + " i：" + j);
		}
		// The database write happens only when a cached page already exists; with none, the new
		// entries stay out of the cache.
		if(curTwitterList != null && curTwitterList.size() > 0) {
			delTwitterList.clear();
			int size = twitterList.size();
			for(int i = 0; i < size; i++) {
				if(curTwitterList.size() == reqnum) {
					delTwitterList.add(curTwitterList.remove(curTwitterList.size() - 1));
				}
				curTwitterList.add(0, twitterList.get(size - i - 1));
			}

			TwitterList twitters = new TwitterList();
			twitters.userID = EPhoneApp.me.uid;
			twitters.type = 1;
			twitters.twitterList = twitterList;
			twitters.delTwitterList = delTwitterList;
			twitterDatabaseImpl.cacheTwitterList(twitters);
		}

		Log.i(TAG, "=============================================================");
		for(int i = 0; i < twitterList.size(); i++) {
			Log.d(TAG, "twitterList twitter id: " + twitterList.get(i).id + " i：" + i);
		}
		for(int j = 0; j < curTwitterList.size(); j++) {
			Log.d(TAG, "curTwitterList twitter id：" + curTwitterList.get(j).id + " i：" + j);
		}
		for(int k = 0; k < delTwitterList.size(); k++) {
			Log.d(TAG, "delTwitterList twitter id：" + delTwitterList.get(k).id + " i：" + k);
		}
	}

	@Override
	public void OnUserIvClick(com.quavivio.ephone.bean.User user) {
		Intent intent = new Intent(MainActivity.this, UserTwitterActivity.class);
		intent.putExtra("com.quavivio.ephone.USER_TWITTER", user);
		startActivity(intent);
	}

	@Override
	public void OnRestaurantClick(Delicacy delicacy) {
	}

	// nearest photos
	private HorizontalScrollView nearestScrollView;
	private LinearLayout nearestlay;
	private Button nearestMoreBtn;
	private int ivWidth;
	private int ivMargin;
	private int row;
	/**
	 * When the strip is first laid out, row is how many thumbnails fit, and the margin is
	 * recomputed to spread them evenly. At density 2 (120 px images, 10 px margins) a 720 px strip
	 * gives row 5 and a margin of (144 - 120) / 2 = 12. The photo fetch is posted only after this,
	 * since initNearestPhotos divides by row.
	 */
	private void getNearestPhotos() {
		nearestScrollView = (HorizontalScrollView)findViewById(R.id.nearestScrollView);
		nearestlay = (LinearLayout)findViewById(R.id.nearestlay);
		nearestMoreBtn = (Button)findViewById(R.id.nearestMoreBtn);
		nearestScrollView.setOnTouchListener(new HorizontalScrollPager(nearestScrollView));
		nearestMoreBtn.setOnClickListener(this);
		ivWidth = (int)UiCommon.INSTANCE.convertDip2Pixel(60);
		ivMargin = (int)UiCommon.INSTANCE.convertDip2Pixel(5);
		final int svMargin = (int)UiCommon.INSTANCE.convertDip2Pixel(10);
		ViewTreeObserver vto = nearestScrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				nearestScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int width = nearestScrollView.getWidth();
				int size = ivWidth + ivMargin * 2;
				row = width / size;
				ivMargin = (width / row - ivWidth) / 2;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                      ViewGroup.LayoutParams.WRAP_CONTENT,
	                      ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.width = (ivWidth + ivMargin * 2)* row;
				lp.height = ivWidth;
				lp.leftMargin = svMargin;
				lp.rightMargin = svMargin;
				nearestScrollView.setLayoutParams(lp);
				mHandler.post(getNearestPhotosTask);
			}
		});
	}

	Runnable getNearestPhotosTask = new Runnable() {

		@Override
		public void run() {
			GeoPoint topRight = mMapView.getProjection().fromPixels(
					mMapView.getWidth(), 0);
			GeoPoint bottomLeft = mMapView.getProjection().fromPixels(0,
					mMapView.getHeight());
			topRight = LatLonUtil.fromBaiduToWgs84Maybe(topRight);
			bottomLeft = LatLonUtil.fromBaiduToWgs84Maybe(bottomLeft);
			// With no known location, 0 is sent for both coordinates; the limit is 10 photos and
			// the answer arrives as callback 1041.
			double longitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude();
			double latitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLatitude();
			mServiceAdapter.getNearestPhotos("", topRight.getLongitudeE6() / 1E6,topRight.getLatitudeE6() / 1E6, bottomLeft.getLongitudeE6() / 1E6,bottomLeft.getLatitudeE6() / 1E6, 10,
					longitude, latitude);
		}
	};

	private void initNearestPhotos(List<Microblog> list) {
		// Rebuilds the strip with one layout params object shared by every thumbnail. Blank views
		// pad the last row: 7 photos with row 5 leave a remainder of 2, so 3 blanks are added and
		// 10 cells are filled.
		if(list != null && list.size() > 0) {
			nearestlay.removeAllViews();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.width = ivWidth;
			lp.height = ivWidth;
			lp.leftMargin = ivMargin;
			lp.rightMargin = ivMargin;
			for(final Microblog mic : list) {
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lp);
				iv.setClickable(true);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, NearbyPhotoActivity.class);
						intent.putExtra(
								"com.quavivio.ephone.CLICKED_PHOTO", mic);
						startActivity(intent);
					}
				});
				nearestlay.addView(iv);
				imageDownloader.loadImage(Microblog.processURL(mic.getPath(), "60x60"), iv);
			}
			int remainder = list.size() % row;
			if(remainder > 0) {
				for(int i = 0; i < row - remainder; i++) {
					ImageView iv = new ImageView(this);
					iv.setLayoutParams(lp);
					nearestlay.addView(iv);
				}
			}
		}
	}

	/**
	 * Returns true at once for a logged-in user. Otherwise it stores the action code, opens a
	 * login prompt and returns false; the caller does nothing further, and onActivityResult
	 * replays the action after login.
	 */
	private boolean checkLogin(int type) {
		boolean bol = false;
		if (EPhoneApp.me == null) {
			this.type = type;
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(getLoginStr(type))
					.setPositiveButton("登录",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivityForResult(new Intent(
											MainActivity.this,
											LoginActivity.class), 1002);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
		} else {
			bol = true;
		}
		return bol;
	}

	/**
	 * An unknown code gives an empty message.
	 */
	private String getLoginStr(int type) {
		String str = "";
		switch(type) {
		case LOGIN_MY_TWITTER:
			str = "查看我的微博需要登录，是否现在登录？";
			break;
		case LOGIN_MY_FRIENDS:
			str = "查看我的好友需要登录，是否现在登录？";
			break;
		case LOGIN_NEARBY_USER:
			str = "添加好友需要登录，是否现在登录？";
			break;
		case LOGIN_MESSAGE:
			str = "查看消息需要登录，是否现在登录？";
			break;
		case LOGIN_SETTING:
			str = "设置信息需要登录，是否现在登录？";
			break;
		case LOGIN_PUBLISH_TWITTER:
			str = "发表文字微博需要登录，是否现在登录？";
			break;
		case LOGIN_UPLOAD_IMAGE:
			str = "发表图片微博需要登录，是否现在登录？";
			break;
		case LOGIN_PUBLISH_TRIP:
			str = "发表旅程微博需要登录，是否现在登录？";
			break;
		case LOGIN_FRIEND_TWITTER:
			str = "查看好友微博需要登录，是否现在登录？";
			break;
		case LOGIN_PUBLIC_TWITTER:
			str = "查看最新微博需要登录，是否现在登录？";
			break;
		case LOGIN_PUBLISH_FOOD:
			str = "发表美食微博需要登录，是否现在登录？";
			break;
		}
		return str;
	}

	/**
	 * Installed means the package manager finds the package; a NameNotFoundException means it is
	 * not installed.
	 */
	private boolean checkBusOnlineInstalled() {
		String packageName = "com.quavivio.app.bus";
		Boolean installed = false;
		try {
		    PackageInfo info = getPackageManager().getPackageInfo(packageName,
		            PackageManager.GET_ACTIVITIES);
		    installed = info == null ? false : true;
		} catch (PackageManager.NameNotFoundException e) {
		    installed = false;
		}
		return installed;
	}

	// 从数据库读取缓存的最新微博，再向服务器请求
	private class InitNewestTwitterTask extends AsyncTask<Void, Void, ArrayList<Twitter>> {
		@Override
		protected void onPreExecute() {
			newestProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Twitter> doInBackground(Void... params) {
			// Reads the cached newest page (type 2) for the current uid off the main thread.
			return twitterDatabaseImpl.queryTwitterList(EPhoneApp.uid, 2);
		}

		@Override
		protected void onPostExecute(ArrayList<Twitter> result) {
			// Cached entries fill both lists on the main thread. A server request with the current
			// paging values follows, whether or not the cache held anything.
			if (result != null && result.size() > 0) {
				Log.d(TAG, "newesttwitter cache list：" + result.size());
				curTwitterList.addAll(result);
				newestTwitterList.addAll(result);
				newestTwitterAdapter.notifyDataSetChanged();
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
			mServiceAdapter.getNewestTwitter(EPhoneApp.uid, pageflag,
					pagetime, reqnum);
		}
	}
}
