/*
 * Plays back a user's recorded trip between two times on a Baidu map. onCreate reads the user,
 * time range and type from the intent, binds the service and puts a TripHistoryOverlay4 on the
 * map; once the service is bound, serviceReady asks for the first page of up to LIMIT points. Each
 * page arrives in callback, is thinned by filter and appended to the overlay, and the overlay's
 * listener methods onPreLoad and onOver request the next page from the last point's sysTime until
 * a short page sets isEnd. A successful publish from PublishTripActivity is passed back to the
 * caller as RESULT_OK.
 */
package com.quavivio.ephone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mapapi.MapView;
import com.quavivio.ephone.bean.TripHistory;
import com.quavivio.ephone.bean.TripHistoryList;
import com.quavivio.ephone.map.bmap.TripHistoryOverlay4;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据两个时间点获取对应数据并开始播放
 */
public class TripPlayActivity extends ExMapActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, TripHistoryOverlay4.OnTripPlayListener {
	private static final String TAG = TripPlayActivity.class.getSimpleName();
	private MapView mMapView;
	private Button backBtn;
	private ToggleButton playBtn;
	private Button previousBtn;
	private Button nextBtn;
	private Button sendBtn;
	private ProgressDialog dialog;

	private ServiceAdapter mServiceAdapter;

	private String userID;
	private String userPic;
	private long startTime;
	private long endTime;
	/**
	 * Never null after onCreate: a missing extra becomes the empty string before any request uses
	 * it.
	 */
	private String h_type = "";
	/**
	 * Handed to the overlay in onCreate; the send and play buttons read it to decide whether any
	 * points exist.
	 */
	private List<TripHistory> histroys;
	private static final String MAP_TYPE = "";
	private Drawable defaultMarker;// 头像
	private TripHistoryOverlay4 mTripHistoryOverlay;
	private TripHistoryOverlay4.TripPlayer player;
	/**
	 * True once a page came back with fewer than LIMIT points, after which no further page is
	 * requested.
	 */
	private boolean isEnd = false;
	private static final int LIMIT = 1000;

	/**
	 * Decremented on every failed response; starting at 3, only the first two failures retry (3 to
	 * 2, 2 to 1), and the third reaches 0 and stops.
	 */
	private int tryTimes = 3;

	/**
	 * Cleared after the first non-empty page, which is the only page that centers the map, enables
	 * the play button and starts the player.
	 */
	private boolean firstLoad = true;
	private boolean isAddEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_trip_play);
		initMapActivity(EPhoneApp.mApp.getBMapMan());
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		userID = getIntent().getStringExtra("com.quavivio.ephone.USER_ID");
		userPic = getIntent().getStringExtra("com.quavivio.ephone.USER_PIC");
		// -1 marks a missing extra; serviceReady and the retry path request data only when both
		// ends are set.
		startTime = getIntent().getLongExtra("com.quavivio.ephone.TRIP_FROM_TIME", -1);
		endTime = getIntent().getLongExtra("com.quavivio.ephone.TRIP_TO_TIME", -1);
		h_type = getIntent().getStringExtra("com.quavivio.ephone.TRIP_H_TYPE");
		if (h_type == null) {
			h_type = "";
		}
		Bitmap headBitmap = null;
		// Looks up the cached 80x80 head image for userPic; it becomes the marker when present,
		// else the default head drawable is used.
		headBitmap = EPhoneApp.imageCache1.getBitmapFromCache(User
				.getHeadURL(userPic, "80x80"));
		// Must run before the overlay is built and before sendBtn is touched below, since both use
		// the views it binds.
		initLayout();

		if (headBitmap == null) {
			defaultMarker = getResources()
					.getDrawable(R.drawable.head_default);
		} else {
			defaultMarker = new BitmapDrawable(getResources(), headBitmap);
		}

		histroys = new ArrayList<TripHistory>();
		mTripHistoryOverlay = new TripHistoryOverlay4(histroys, defaultMarker,
				mMapView, this);
		mTripHistoryOverlay.setOnTripPlayOverListener(this);
		player = mTripHistoryOverlay.getTripPlayer();
		mMapView.getOverlays().add(mTripHistoryOverlay);
		mMapView.getController().setZoom(16);
		boolean justView = getIntent().getBooleanExtra(
				"com.quavivio.ephone.JUST_VIEW_TRIP", false);
		if (justView) {
			// Made visible only when JUST_VIEW_TRIP is true, which TripDatePickerActivity sets.
			sendBtn.setVisibility(View.VISIBLE);
		}

	}

	private void initLayout() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDoubleClickZooming(true);
		mMapView.setDrawOverlayWhenZooming(false);

		mMapView.setDrawOverlayWhenZooming(false);
		mMapView.setDrawingCacheEnabled(true);
		mMapView.setDrawingCacheQuality(MapView.DRAWING_CACHE_QUALITY_AUTO);
		playBtn = (ToggleButton) findViewById(R.id.palyAndPauseBtn);
		playBtn.setOnClickListener(this);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);
		previousBtn = (Button) findViewById(R.id.previousBtn);
		previousBtn.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	// Drops every other point that lies within 50 m of the previous one, unless it carries a type.
	private List<TripHistory> filter(List<TripHistory> histroys) {
		List<TripHistory> list = new ArrayList<TripHistory>();
		TripHistory lastHistory = null;
		boolean lastAdd = false;
		// Distance is measured from the previous input point, kept or not, because lastHistory
		// moves on every branch. Example with untyped points 10 m apart, A B C D E: A kept, B
		// skipped, C kept, D skipped, E kept. A point more than 50 m away or with a non-null ttype
		// is always kept and counts as a kept predecessor. Empty input gives an empty list.
		for (int i = 0; i < histroys.size(); i++) {
			if (i == 0) {
				list.add(histroys.get(i));
				lastAdd = true;
				lastHistory = histroys.get(i);
				continue;
			}
			if (histroys.get(i).ttype != null) {
				list.add(histroys.get(i));
				lastAdd = true;
				lastHistory = histroys.get(i);
				continue;
			}
			float dis = LatLonUtil.getDistance(lastHistory.lng,
					lastHistory.lat, histroys.get(i).lng,
					histroys.get(i).lat);
			if (dis > 50) {
				list.add(histroys.get(i));
				lastAdd = true;
				lastHistory = histroys.get(i);
				continue;
			}
			if (lastAdd) {
				lastAdd = false;
				lastHistory = histroys.get(i);
				continue;
			}
			list.add(histroys.get(i));
			lastAdd = true;
			lastHistory = histroys.get(i);
		}
		Log.d(TAG,String.format("filter %1$d TripHistory", histroys.size()-list.size()));
		return list;
	}

	@Override
	public void callback(int messageId, Result result) {
		try {
			if (result != null) {
				// Only request type 1035 is handled; every other type falls through.
				switch (result.requestType) {
				case 1035: {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					if (result.obj != null) {
						TripHistoryList responseList = (TripHistoryList) result.obj;
						if (responseList.tripHistoryList != null
								&& responseList.tripHistoryList.size() > 0) {
							if (firstLoad) {
								TripHistory firstPoint = responseList.tripHistoryList
										.get(0);
								// On the first page a copy holding only the first point's lat and
								// lng is put in front, so the list starts with two points at one
								// spot; the map is centered there after WGS84-to-Baidu conversion.
								TripHistory secondPoint = new TripHistory();
								secondPoint.lat = firstPoint.lat;
								secondPoint.lng = firstPoint.lng;
								responseList.tripHistoryList.add(0, secondPoint);
								mMapView.getController().setCenter(
										LatLonUtil.fromWgs84ToBaidu(
												firstPoint.lat,
												firstPoint.lng));
								// playBtn was disabled in serviceReady until data arrived; here it
								// is enabled, checked and the player started, before this page is
								// added to the overlay.
								playBtn.setEnabled(true);
								playBtn.setChecked(true);
								player.start();
								firstLoad = false;
							}
							// A page shorter than LIMIT is the last one: 1000 points means more
							// may follow, 999 means the end. On the first page the inserted copy
							// counts too, so 999 returned points become 1000 and isEnd stays
							// false.
							if (responseList.tripHistoryList.size() < LIMIT) {
								isEnd = true;
							} else {
								isEnd = false;
							}
							mTripHistoryOverlay
									.addAll(filter(responseList.tripHistoryList));
							// With isAddEnd false, the end mark is added whenever this page is the
							// last one.
							if (!isAddEnd && isEnd) {
								mTripHistoryOverlay.showEndMark();
							}
							mMapView.invalidate();
						}
					} else {
						// A null obj counts as a failure; a retry repeats the full-range request,
						// and only while nothing has loaded yet.
						if (--tryTimes > 0) {
							if (firstLoad && startTime != -1 && endTime != -1) {
								Toast.makeText(TripPlayActivity.this, "获取数据失败，正在重试...",
										Toast.LENGTH_SHORT).show();
								if (dialog != null) {
									if (!dialog.isShowing()) {
										dialog.show();
									}
								}
								mServiceAdapter.getTripHistory(userID,
										startTime, endTime, LIMIT, MAP_TYPE, h_type);
							}
						}

					}
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any exception while handling a response is printed and dropped, leaving the current
			// playback as it is.
			e.printStackTrace();
		}

	}

	@Override
	public void serviceReady() {
		// Runs only once the service is bound, since the adapter sends the request; without both
		// times nothing is fetched and no dialog appears.
		if (startTime != -1 && endTime != -1) {
			dialog = ProgressDialog.show(TripPlayActivity.this, "",
					"正在获取数据...", true);
			dialog.setCancelable(true);
			dialog.show();
			// Play stays disabled until callback receives the first non-empty page.
			playBtn.setEnabled(false);
			mServiceAdapter
					.getTripHistory(userID, startTime, endTime, LIMIT, MAP_TYPE, h_type);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 18 returns from PublishTripActivity started by sendBtn; success is forwarded with
		// the same extra so TripDatePickerActivity can close too.
		if (requestCode == 18
				&& resultCode == RESULT_OK) {
			boolean isPublishSuccess = data
					.getBooleanExtra("com.quavivio.ephone.PUBLISH_TRIP_SUCCESS", false);
			if (isPublishSuccess) {
				Intent intent = new Intent();
				intent.putExtra("com.quavivio.ephone.PUBLISH_TRIP_SUCCESS", true);
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
		} else if (requestCode == 1016
				&& resultCode == RESULT_OK) {
			player.start();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			onBackPressed();
			break;
		case R.id.nextBtn:
			// Stepping always pauses playback first and unchecks the toggle to match.
			playBtn.setChecked(false);
			player.pause();
			player.moveToNextMicroblog();
			break;
		case R.id.sendBtn:
			// Sends the original range and the first point of histroys as the trip's start
			// position.
			if (histroys != null && histroys.size() > 0) {
				Intent sendIntent = new Intent(TripPlayActivity.this,
						PublishTripActivity.class);
				sendIntent.putExtra("com.quavivio.ephone.TRIP_FROM_TIME", startTime);
				sendIntent.putExtra("com.quavivio.ephone.TRIP_TO_TIME", endTime);
				sendIntent.putExtra("com.quavivio.ephone.TRIP_FIRST_LAT", histroys.get(0).lat);
				sendIntent.putExtra("com.quavivio.ephone.TRIP_FIRST_LNG", histroys.get(0).lng);
				startActivityForResult(sendIntent,
						18);
			} else {
				Toast.makeText(this, "抱歉，没有取到旅程记录！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.previousBtn:
			playBtn.setChecked(false);
			player.pause();
			player.moveToPreviousMicroblog();
			break;
		case R.id.palyAndPauseBtn:
			// The toggle's new checked state decides start or pause; with no points it is reset to
			// unchecked and a toast is shown.
			if (histroys != null && histroys.size() != 0) {

				if (playBtn.isChecked()) {
					player.start();
				} else {
					player.pause();
				}
				Log.d(TAG, "playBtn is checked:" + playBtn.isChecked());
			} else {
				Toast.makeText(this, "抱歉，没有可以播放的数据！", Toast.LENGTH_SHORT).show();
				playBtn.setChecked(false);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The player is stopped before the list is cleared and the overlay destroyed; the service
		// is unbound last.
		player.stop();
		if (histroys != null) {
			histroys.clear();
			histroys = null;
		}
		if (mTripHistoryOverlay != null) {
			mTripHistoryOverlay.destroy();
		}
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// A back press while playing only pauses; a press while paused leaves the screen.
		if (playBtn.isChecked()) {
			playBtn.setChecked(false);
			player.pause();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onOver(int curIdx, TripHistory last) {
		// With more pages remaining, requests the next page from the last point's sysTime to
		// endTime; otherwise stops the player, unchecks play and shows a toast.
		if(!isEnd){
			  mServiceAdapter
				.getTripHistory(userID, last.sysTime, endTime, LIMIT, MAP_TYPE, h_type);
		}else{
			player.stop();
			playBtn.setChecked(false);
			Toast.makeText(this, "旅程已播放完毕！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPreLoad(int curIdx, TripHistory last) {
		// Requests the same next page as onOver but leaves playback running; nothing happens once
		// isEnd is set.
		if (!isEnd) {
			mServiceAdapter
					.getTripHistory(userID, last.sysTime, endTime, LIMIT, MAP_TYPE,h_type);
		}
	}

	@Override
	public void onTap(TripHistory clicked) {
		// Only points with a non-empty path and a non-zero id open the photo screen, keyed by the
		// id as a string.
		if (!CommonUtil.isEmptyString(clicked.path) && clicked.id != 0) {
			Intent photoMicroblogIntent = new Intent(TripPlayActivity.this,
					NearbyPhotoActivity.class);
			photoMicroblogIntent.putExtra("com.quavivio.ephone.CLICKED_MICROBLOG_ID",
					String.valueOf(clicked.id));
			// While playing, the photo screen is started for result 1016 and playback paused, so
			// onActivityResult can resume it; when paused it is started plainly.
			if (playBtn.isChecked()) {
				startActivityForResult(photoMicroblogIntent,
						1016);
				player.pause();
			} else {
				startActivity(photoMicroblogIntent);
			}
		}
	}
}
