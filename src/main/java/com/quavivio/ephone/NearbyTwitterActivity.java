/*
 * Shows a pull-to-refresh list of posts of one type (ttype) inside the bounding box passed in the
 * intent. The first load is requested when the ServiceAdapter binds; later loads come from pulls,
 * and each 1033 reply replaces the whole list. mIsRefreshing keeps a pull from sending a second
 * request while one is pending. Tapping a post opens NearbyPhotoActivity with request code 17, and
 * a higher like count that comes back is copied into the list.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.TwitterListAdapter;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.PullToRefreshBase;
import com.quavivio.ephone.widget.PullToRefreshListView;

import java.util.ArrayList;

public class NearbyTwitterActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, PullToRefreshBase.OnRefreshListener,
		TwitterListAdapter.OnTwitterElementClickListener {
	public static final int PAGE_DOWN_FLAG = 1;
	public static final int PAGE_UP_FLAG = 2;
	private double topRightLng;
	private double topRightLat;
	private double btmLeftLng;
	private double btmLeftLat;
	private String ttype;// 微博类型
	private int number;
	private Button backBtn;
	private TextView titleTv;
	private ProgressBar progress;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView nearbyTwitterListView;
	private TwitterListAdapter nearbyTwitterAdapter;
	private ArrayList<Twitter> nearbyTwitterList;
	private Toast twitterToast;
	private View twitterToastView;
	private TextView twitterToastTv;
	/**
	 * Starts true so that pulls are ignored until the first 1033 response clears it. The
	 * network-error return in callback clears it as well.
	 */
	private boolean mIsRefreshing = true;
	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_twitter);
		// Defaults of type "S" and 20 posts; the type is replaced by the intent's value whenever
		// extras exist.
		ttype = "S";
		number = 20;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			topRightLng = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG");
			topRightLat = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT");
			btmLeftLng = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG");
			btmLeftLat = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT");
			ttype = bundle.getString("com.quavivio.ephone.NEARBY_TWITTER_TYPE");
		}

		mServiceAdapter = new ServiceAdapter(this, this);
		addBtnEvent();
		mServiceAdapter.doBindService();
	}

	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		progress = (ProgressBar) findViewById(R.id.progress);
		titleTv = (TextView) findViewById(R.id.titleTv);
		backBtn.setOnClickListener(this);
		titleTv.setText(UiCommon.INSTANCE.getTTypeStr(ttype));

		// A custom toast shown across the top, offset by the converted value of 40, announces each
		// successful refresh.
		twitterToastView = getLayoutInflater().inflate(R.layout.twitter_toast, null);
		twitterToastTv = (TextView) twitterToastView.findViewById(R.id.twitterToastTv);
		twitterToast = new Toast(this);
		twitterToast.setView(twitterToastView);
		twitterToast.setGravity(
				Gravity.FILL_HORIZONTAL | Gravity.TOP,
				0,
				(int) UiCommon.INSTANCE.convertDip2Pixel(40));
		twitterToast.setDuration(Toast.LENGTH_SHORT);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.nearbyTwitterPullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(this);
		nearbyTwitterListView = mPullToRefreshListView.getRefreshableView();
		nearbyTwitterListView.setFadingEdgeLength(0);
		nearbyTwitterListView.setCacheColorHint(0);
		nearbyTwitterListView.setSelector(new ColorDrawable(0));
		nearbyTwitterListView.setFastScrollEnabled(true);
		nearbyTwitterListView.setDividerHeight(0);

		nearbyTwitterList = new ArrayList<Twitter>();
		// Rows get the screen width in pixels less the converted value of 32, as the width the
		// adapter lays out in.
		nearbyTwitterAdapter = new TwitterListAdapter(this, nearbyTwitterList, UiCommon.INSTANCE.getScreenWidthPixels(this) -
				(int) UiCommon.INSTANCE.convertDip2Pixel(32), this);

		nearbyTwitterListView.setAdapter(nearbyTwitterAdapter);

		nearbyTwitterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position 0 is the pull-to-refresh header
				if (nearbyTwitterList == null || nearbyTwitterList.size() <= 0 || position < 1) {
					return;
				}

				Twitter twitter = nearbyTwitterList.get(position - 1);
				Intent intent = new Intent();
				intent.setClass(NearbyTwitterActivity.this, NearbyPhotoActivity.class);
				intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO", UiCommon.INSTANCE.convertTwitter2Photo(twitter));
				intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM",
						position - 1);
				intent.putExtra("SHOW_COMMENT_BAR", true);
				startActivityForResult(intent, 17);

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void serviceReady() {
		// The first load; pulls stay ignored until its reply arrives because mIsRefreshing starts
		// true.
		mServiceAdapter.getNearbyTwitter(ttype, number, topRightLng, topRightLat, btmLeftLng, btmLeftLat);
	}

	@Override
	public void onRefresh() {
		// Without a network the pull animation is ended at once and no request is sent.
		if (!UiCommon.INSTANCE.checkNetworkConnection()) {
			Toast.makeText(NearbyTwitterActivity.this,
					"无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
			mPullToRefreshListView.onRefreshComplete();
		}
		else if (!mIsRefreshing) {
			mIsRefreshing = true;
			progress.setVisibility(View.VISIBLE);
			mServiceAdapter.getNearbyTwitter(ttype, number, topRightLng, topRightLat, btmLeftLng, btmLeftLat);
			mPullToRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result == null) {
			return;
		}

		// On this path the list is left as it was and only the progress and refresh state are
		// reset.
		if (result.arg2 == -1) {
			progress.setVisibility(View.GONE);
			if (mPullToRefreshListView.isRefreshing()) {
				mPullToRefreshListView.onRefreshComplete();
			}
			mIsRefreshing = false;
			Toast.makeText(NearbyTwitterActivity.this,
					"网路异常，请重试！", Toast.LENGTH_SHORT).show();
			return;
		}

		switch (result.requestType) {
		case 1033: {
			progress.setVisibility(View.GONE);
			if (result.obj != null) {
				twitterToastTv.setText("刷新了附近微博");
				TwitterList twitter = (TwitterList) result.obj;
				ArrayList<Twitter> twitters = twitter.twitterList;
				// The list is cleared and refilled in place because the adapter was built on this
				// same instance, so a new list would not be shown.
				nearbyTwitterList.clear();
				nearbyTwitterList.addAll(twitters);
				nearbyTwitterAdapter.notifyDataSetChanged();
				twitterToast.show();
			} else {
				Toast.makeText(NearbyTwitterActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
			}

			if (mPullToRefreshListView.isRefreshing()) {
				mPullToRefreshListView.onRefreshComplete();
			}

			// Reset on both success and empty reply so the next pull can send a request.
			mIsRefreshing = false;
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}

		// Clears the image cache before the activity goes away.
		EPhoneApp.imageCache.clearCaches();

		super.onDestroy();

	}

	@Override
	public void OnUserIvClick(User user) {
		Intent intent = new Intent(this, UserTwitterActivity.class);
		intent.putExtra("com.quavivio.ephone.USER_TWITTER", user);
		startActivity(intent);
	}

	@Override
	public void OnRestaurantClick(Delicacy delicacy) {
		if(delicacy != null) {
			Intent intent = new Intent(this, RestaurantLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.RESTAURANT_LOCATION", delicacy);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 17) {
			Microblog photo = (Microblog) data.getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");
			int photoPos = data.getIntExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", -1);
			// photoPos indexes the current list; only a higher like count is applied, e.g. 4
			// stored and 5 returned becomes 5 and marks the post liked.
			if (photoPos != -1) {
				Twitter twitter = nearbyTwitterList.get(photoPos);
				if (photo.getLikecount() > twitter.likecount) {
					twitter.likecount = photo.getLikecount();
					twitter.liked = true;
					nearbyTwitterAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
