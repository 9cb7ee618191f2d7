/*
 * Shows a pull-to-refresh list of microblog posts: type 2 is a friends feed with a group selector
 * fragment, and type 3 is a public feed. onCreate builds the views and binds the service.
 * serviceReady then runs InitTwitterListTask, which shows the database cache and requests the
 * first page. Service replies arrive in callback, which replaces, appends or prepends posts
 * depending on pageflag, pagetime and the mIsRefreshing/mIsLoadingMore flags. Pulling down asks
 * for posts newer than the first item, and scrolling to the end asks for posts older than the
 * last. curTwitterList tracks the cached posts under the activity's monitor, and database writes
 * run on worker threads.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.quavivio.ephone.adapter.TwitterListAdapter;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.WeiboQun;
import com.quavivio.ephone.db.TwitterDatabaseImpl;
import com.quavivio.ephone.fragment.WeiboQunFragment2;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.PullToRefreshBase;
import com.quavivio.ephone.widget.PullToRefreshListView;

import java.util.ArrayList;

public class TwitterListActivity extends ExFragmentActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener,
		TwitterListAdapter.OnTwitterElementClickListener,
		WeiboQunFragment2.OnWeiboQunClickListener {

	private final static String TAG = "TwitterListActivity";
	/**
	 * 2 means the friends feed and 3 the public feed. It stays 0 when the intent has no extras,
	 * and then no request branch below runs.
	 */
	private int twitterType;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView twitterListView;
	/**
	 * Both flags start true, so scroll load-more and pull-to-refresh stay blocked until the first
	 * callback clears them.
	 */
	private boolean mIsRefreshing = true;
	private boolean mIsLoadingMore = true;
	private View footerView, headerView;
	/**
	 * twitterList is the adapter's backing list, so changing it and calling notifyDataSetChanged
	 * updates the screen. curTwitterList tracks the posts held in the database cache.
	 * delTwitterList collects the posts that cacheTwitterList pushes out of that cache.
	 */
	private ArrayList<Twitter> twitterList, curTwitterList, delTwitterList;
	private TwitterListAdapter twitterListAdapter;
	private Button backBtn;
	/**
	 * Holds the latest scroll state, so load-more fires only during an active scroll and not when
	 * a short list merely lays out to its end.
	 */
	private int mCurrentScrollState;
	private ProgressBar progress;
	private TextView twitterTitleTv;
	private LinearLayout userLocBtn, addFriBtn;
	private RelativeLayout userlay, linelay;
	private TextView headNickNameTv, headAddressTv;
	private ImageView userIv;
	private Toast twitterToast;
	private TextView twitterToastTv;
	private View twitterToastView;
	private SoundPool soundPool;
	private int soundID;
	private ServiceAdapter mServiceAdapter;
	private IMImageDownloader imageDownloader;
	private TwitterDatabaseImpl twitterDatabaseImpl;
	private WeiboQunFragment2 weiboQunFragment;
	private FragmentTransaction fragmentTransaction;
	// 消息的页码标志
	private int pageflag, qid;
	// 分页时间：列表首条或末条微博的sysTime
	private long pagetime;
	// 消息请求数
	private int reqnum = 15;
	/**
	 * Created only when the user's city is unknown; otherwise it stays null.
	 */
	private MKSearch mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter);
		// Opening the feed resets the app-wide new-post counter.
		EPhoneApp.newWeiboCount = 0;

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Falls back to the friends feed when the extra is absent.
			twitterType = bundle.getInt("com.quavivio.ephone.TWITTER_TYPE", 2);
		}

		// Must run after twitterType is read, because the view setup branches on it.
		addBtnEvent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		// Restarts from the first page and drops any group selection. With pageflag and pagetime
		// both 0, callback takes its full-replace branch.
		EPhoneApp.newWeiboCount = 0;
		pageflag = 0;
		pagetime = 0;
		qid = 0;
		if (twitterType == 2) {
			// weiboQunFragment exists only for type 2, so this call stays inside that branch.
			weiboQunFragment.cancelSelect();
			mServiceAdapter.getNewestTwitter(EPhoneApp.uid, pageflag, pagetime,
					reqnum);
		} else if (twitterType == 3) {
			mServiceAdapter.getPublicTwitter(pageflag, pagetime, reqnum);
		}
		super.onNewIntent(intent);
	}

	private void addBtnEvent() {
		// This activity receives the service replies; data requests start in serviceReady.
		mServiceAdapter = new ServiceAdapter(this, this);
		imageDownloader = new IMImageDownloader(0);
		twitterDatabaseImpl = new TwitterDatabaseImpl(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// One stream is enough for the single new-post sound played in callback.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundID = soundPool.load(this, R.raw.newblogtoast, 1);

		backBtn = (Button) findViewById(R.id.backBtn);
		twitterTitleTv = (TextView) findViewById(R.id.twitterTitleTv);
		progress = (ProgressBar) findViewById(R.id.progress);

		backBtn.setOnClickListener(this);

		// 初始化界面元素
		if (twitterType == 2) {
			twitterTitleTv.setText("好友微博");

			// The title is hidden because the group fragment placed in qun_container takes its
			// place.
			twitterTitleTv.setVisibility(View.GONE);
			weiboQunFragment = new WeiboQunFragment2("好友微博");
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.qun_container, weiboQunFragment);
			fragmentTransaction.commit();
		} else if (twitterType == 3) {
			twitterTitleTv.setText("最新微博");
		}

		twitterToastView = getLayoutInflater().inflate(R.layout.twitter_toast,
				null);
		twitterToastTv = (TextView) twitterToastView
				.findViewById(R.id.twitterToastTv);
		twitterToast = new Toast(this);
		twitterToast.setView(twitterToastView);
		// Places the custom toast at the top of the screen, spanning its full width and offset
		// 40dp downward.
		twitterToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
				(int) UiCommon.INSTANCE.convertDip2Pixel(40));
		twitterToast.setDuration(Toast.LENGTH_SHORT);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.twitterPullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(this);

		twitterListView = mPullToRefreshListView.getRefreshableView();

		twitterListView.setFadingEdgeLength(0);
		twitterListView.setCacheColorHint(0);
		twitterListView.setSelector(new ColorDrawable(0));
		twitterListView.setFastScrollEnabled(true);
		twitterListView.setDividerHeight(0);

		headerView = LayoutInflater.from(this).inflate(R.layout.twitter_header,
				null);
		userlay = (RelativeLayout) headerView.findViewById(R.id.userlay);
		linelay = (RelativeLayout) headerView.findViewById(R.id.linelay);
		ViewTreeObserver vto = linelay.getViewTreeObserver();
		// Waits until linelay has a measured width, then removes itself so it runs once. It sets
		// userlay's left margin to half of linelay's width plus 2dp. For example, a 40px line at
		// density 1.5 gives 3 + 20 = 23px.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (linelay.getWidth() > 0) {
					linelay.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userlay
							.getLayoutParams();
					lp.leftMargin = (int) UiCommon.INSTANCE.convertDip2Pixel(2)
							+ linelay.getWidth() / 2;
					userlay.setLayoutParams(lp);
				}
			}
		});
		userIv = (ImageView) headerView.findViewById(R.id.userIv);
		// The avatar URL is userPic followed by "_80x80.jpg".
		imageDownloader
				.loadRoundedCornerImage(
						(new StringBuilder(String.valueOf(EPhoneApp.me.userPic)))
								.append("_")
								.append("80x80")
								.append(".jpg").toString(),
						userIv,
						true,
						(int) UiCommon.INSTANCE.convertDip2Pixel(90));
		headNickNameTv = (TextView) headerView
				.findViewById(R.id.headNickNameTv);
		headAddressTv = (TextView) headerView.findViewById(R.id.headAddressTv);
		headNickNameTv.setText(EPhoneApp.me.userName);
		// The header shows the user's city and share count; onGetAddrResult may rewrite it later.
		headAddressTv.setText(EPhoneApp.me.city + "，" + EPhoneApp.me.t_count
				+ "个分享");
		userLocBtn = (LinearLayout) headerView.findViewById(R.id.userLocBtn);
		addFriBtn = (LinearLayout) headerView.findViewById(R.id.addFriBtn);
		userLocBtn.setOnClickListener(this);
		addFriBtn.setVisibility(View.GONE);

		twitterListView.addHeaderView(headerView);

		// Reverse geocoding runs only when no usable city is known.
		if (EPhoneApp.me.city == null || EPhoneApp.me.city.equals("未知城市")) {
			initSearch();
		}

		footerView = LayoutInflater.from(this).inflate(
				R.layout.load_more_footer, null);
		// The footer stays hidden until a load-more request starts.
		footerView.setVisibility(View.GONE);
		twitterListView.setFooterDividersEnabled(false);
		twitterListView.addFooterView(footerView);

		twitterList = new ArrayList<Twitter>();
		curTwitterList = new ArrayList<Twitter>();
		delTwitterList = new ArrayList<Twitter>();
		// Item width passed to the adapter is the screen width minus 32dp.
		twitterListAdapter = new TwitterListAdapter(this, twitterList,
				UiCommon.INSTANCE.getScreenWidthPixels(this)
						- (int) UiCommon.INSTANCE.convertDip2Pixel(32), this);
		twitterListView.setAdapter(twitterListAdapter);

		twitterListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the header and footer views, so this is true once the
				// last visible row reaches the end of the list.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				if (loadMore && mCurrentScrollState != SCROLL_STATE_IDLE
						&& !UiCommon.INSTANCE.checkNetworkConnection()) {
					Toast.makeText(TwitterListActivity.this, "无法连接到网络，请检查网络配置",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Allows only one request at a time; both flags must be clear before another page
				// is requested.
				if (!mIsRefreshing && !mIsLoadingMore && loadMore
						&& mCurrentScrollState != SCROLL_STATE_IDLE) {
					mIsLoadingMore = true;
					progress.setVisibility(View.VISIBLE);
					footerView.setVisibility(View.VISIBLE);

					pageflag = 1;
					// pageflag 1 with the last shown post's sysTime asks for older posts. For
					// example, with 15 posts shown, the 15th post's sysTime becomes pagetime.
					pagetime = twitterList.get(twitterList.size() - 1).sysTime;

					if (twitterType == 2) {
						// qid 0 means no group is selected, so the general friends feed is paged
						// instead.
						if (qid == 0) {
							mServiceAdapter.getNewestTwitter(EPhoneApp.uid,
									pageflag, pagetime, reqnum);
						} else {
							mServiceAdapter.getQunTwitter("",
									pageflag, pagetime, reqnum, "",
									String.valueOf(qid));
						}
					} else if (twitterType == 3) {
						mServiceAdapter.getPublicTwitter(pageflag, pagetime,
								reqnum);
					}
				}
			}

		});

		twitterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions run 2 ahead of twitterList indexes, so positions below 2 and
				// anything past the data, such as the footer, are ignored.
				if (twitterList != null && twitterList.size() > 0
						&& position >= 2 && position - 2 < twitterList.size()) {
					Twitter twitter = twitterList.get(position - 2);

					Intent intent = new Intent();
					intent.setClass(TwitterListActivity.this,
							NearbyPhotoActivity.class);
					intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO",
							UiCommon.INSTANCE.convertTwitter2Photo(twitter));
					// The index travels to the viewer and comes back in onActivityResult, where it
					// selects the post to update.
					intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM",
							position - 2);
					intent.putExtra("SHOW_COMMENT_BAR", true);
					// Request code 17 is matched in onActivityResult.
					startActivityForResult(intent, 17);
				}
			}
		});

		mServiceAdapter.doBindService();
	}

	private void initSearch() {
		mSearch = new MKSearch();
		// Of all the search callbacks, only the address result is handled; the others are left
		// empty.
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result,
					int iError) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A nonzero error or a null result leaves the header text unchanged.
				if (error != 0 || res == null) {
					return;
				}

				if (res.addressComponents.city != null) {
					// Writing the city into the shared user object means later activity starts
					// skip the search.
					EPhoneApp.me.city = res.addressComponents.city;
					headAddressTv.setText(res.addressComponents.city + "，"
							+ EPhoneApp.me.t_count + "个分享");
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int iError) {
			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int iError) {
			}

		});
		// No search runs without a known location. Degrees are scaled to integer microdegrees, for
		// example 31.2304 becomes 31230400, then converted from WGS84 to Baidu coordinates.
		if (EPhoneApp.currentLocation != null) {
			mSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(new GeoPoint(
					(int) (EPhoneApp.currentLocation.getLatitude() * 1E6),
					(int) (EPhoneApp.currentLocation.getLongitude() * 1E6))));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.userLocBtn:
			Intent intent = new Intent(this, UserLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.USER_LOCATION",
					UiCommon.INSTANCE.convertPUser2BUser(EPhoneApp.me));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void serviceReady() {
		// Opening the friends feed clears its unread-post notice.
		if (twitterType == 2) {
			mServiceAdapter.cancelUnreadWeiboMessage();
		}
		// Shows the cached list first; the task then requests fresh data.
		new InitTwitterListTask().execute(new Void[] { null });
	}

	/**
	 * Reads the cached posts off the UI thread, shows them if there are any, then requests the
	 * first page of the current feed.
	 */
	private class InitTwitterListTask extends
			AsyncTask<Void, Void, ArrayList<Twitter>> {

		@Override
		protected ArrayList<Twitter> doInBackground(Void... arg0) {
			return twitterDatabaseImpl.queryTwitterList(EPhoneApp.uid,
					twitterType);
		}

		@Override
		protected void onPostExecute(ArrayList<Twitter> result) {
			if (result != null && result.size() > 0) {
				Log.d(TAG, "twitter cache list：" + result.size());
				// Locks the same monitor as the synchronized cacheTwitterList, which changes
				// curTwitterList on worker threads.
				synchronized (TwitterListActivity.this) {
					curTwitterList.clear();
					curTwitterList.addAll(result);
				}
				twitterList.clear();
				twitterList.addAll(result);
				twitterListAdapter.notifyDataSetChanged();
				// Ends a pull indicator that may still be showing, since onWeiboQunClick also runs
				// this task.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}

			// Resetting to the first page makes the reply take the full-replace branch of
			// callback.
			pageflag = 0;
			pagetime = 0;
			if (twitterType == 2) {
				mServiceAdapter.getNewestTwitter(EPhoneApp.uid, pageflag,
						pagetime, reqnum);
			} else if (twitterType == 3) {
				mServiceAdapter.getPublicTwitter(pageflag, pagetime, reqnum);
			}
		}

	}

	@Override
	public void callback(int messageId, com.quavivio.ephone.service.Result result) {
		if (result != null) {
			// arg2 of -1 is handled as a network failure. Both flags are cleared so the user can
			// retry.
			if (result.arg2 == -1) {
				progress.setVisibility(View.GONE);
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
				mIsRefreshing = false;
				mIsLoadingMore = false;
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			} else if (result.requestType == 1022
					|| result.requestType == 1051
					|| result.requestType == 1057) {
				progress.setVisibility(View.GONE);
				if (result.obj != null) {
					final TwitterList twitter = (TwitterList) result.obj;
					final ArrayList<Twitter> twitters = twitter.twitterList;
					if (!twitter.success) {
						Toast.makeText(this, "获取数据失败:" + twitter.msg,
								Toast.LENGTH_SHORT).show();
					} else {
						// This test must come before the flag checks, because both flags are still
						// true from their initial values when the first reply arrives.
						if (pageflag == 0 && pagetime == 0) {
							synchronized (this) {
								curTwitterList.clear();
								curTwitterList.addAll(twitters);
							}
							twitterList.clear();
							twitterList.addAll(twitters);
							twitterListAdapter.notifyDataSetChanged();
							// A page shorter than reqnum means there is nothing older to fetch.
							// clearLoadMore then turns paging off for the rest of this activity's
							// life.
							if (twitters.size() < reqnum) {
								clearLoadMore();
							}
							// Only replies of these two request types are written to the cache;
							// 1057 replies are shown but not stored.
							if (result.requestType == 1022
									|| result.requestType == 1051) {
								// Tags the result with the user and feed type, then replaces the
								// cache on a worker thread.
								new Thread() {

									@Override
									public void run() {
										twitter.userID = EPhoneApp.uid;
										twitter.type = twitterType;
										twitterDatabaseImpl
												.initCacheTwitterList(twitter);
									}

								}.start();
							}
						} else if (mIsLoadingMore) {
							// Older posts go at the end of the list.
							twitterList.addAll(twitters);
							twitterListAdapter.notifyDataSetChanged();
							if (twitters.size() < reqnum) {
								clearLoadMore();
							}
						} else if (mIsRefreshing) {
							// A refresh prepends the newer posts, plays the sound and shows the
							// count in the top toast; an empty reply only shows the toast text.
							if (twitters.size() == 0) {
								twitterToastTv.setText("没有新的微博");
							} else {
								soundPool.play(soundID, 1, 1, 1, 0, 1);
								twitterToastTv.setText("您有" + twitters.size()
										+ "条更新");
								// Inserting at index 0 keeps the reply's own order above the
								// existing posts.
								twitterList.addAll(0, twitters);
								twitterListAdapter.notifyDataSetChanged();
								if (result.requestType == 1022
										|| result.requestType == 1051) {
									new Thread() {

										@Override
										public void run() {
											// Runs off the UI thread; the method is synchronized
											// against the curTwitterList updates on the UI thread.
											cacheTwitterList(twitters);
										}

									}.start();
								}
							}
							twitterToast.show();
						}
					}
				} else {
					Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// Both flags are cleared after a 1022/1051/1057 response (and after a network
				// error or a failed result), which reopens pull-to-refresh and load-more.
				mIsRefreshing = false;
				mIsLoadingMore = false;
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		if (!UiCommon.INSTANCE.checkNetworkConnection()) {
			Toast.makeText(this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT)
					.show();
			// Without a network the pull indicator is closed at once and nothing is requested.
			mPullToRefreshListView.onRefreshComplete();
			return;
		}
		// A pull made while another request is in flight is ignored, and its indicator stays up
		// until that reply arrives.
		if (!mIsRefreshing && !mIsLoadingMore) {
			mIsRefreshing = true;

			// An empty list reloads the first page (flag 0, time 0), so callback replaces the
			// list. Otherwise flag 2 with the first post's sysTime asks for newer posts.
			pageflag = twitterList == null || twitterList.size() == 0 ? 0 : 2;
			pagetime = twitterList == null || twitterList.size() == 0 ? 0
					: twitterList.get(0).sysTime;

			if (twitterType == 2) {
				if (qid == 0) {
					mServiceAdapter.getNewestTwitter(EPhoneApp.uid, pageflag,
							pagetime, reqnum);
				} else {
					mServiceAdapter.getQunTwitter("", pageflag,
							pagetime, reqnum, "", String.valueOf(qid));
				}
			} else if (twitterType == 3) {
				mServiceAdapter.getPublicTwitter(pageflag, pagetime, reqnum);
			}
			// Stamps the pull header with the current date and time.
			mPullToRefreshListView.setLastUpdatedLabel(DateUtils
					.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL));
		}
	}

	private void clearLoadMore() {
		// Removing the listener stops both load-more and the offline toast, and nothing adds it
		// back.
		twitterListView.setOnScrollListener(null);
		if (twitterListView.getFooterViewsCount() > 0 && footerView != null) {
			twitterListView.removeFooterView(footerView);
		}
	}

	@Override
	public void OnUserIvClick(User user) {
		Intent intent = new Intent(this, UserTwitterActivity.class);
		intent.putExtra("com.quavivio.ephone.USER_TWITTER", user);
		startActivity(intent);
	}

	@Override
	public void OnRestaurantClick(Delicacy delicacy) {
		if (delicacy != null) {
			Intent intent = new Intent(this, RestaurantLocationActivity.class);
			intent.putExtra(
					"com.quavivio.ephone.RESTAURANT_LOCATION",
					delicacy);
			startActivity(intent);
		}
	}

	// 缓存twitterList
	private synchronized void cacheTwitterList(ArrayList<Twitter> twitterList) {
		// Puts the new posts at the front of curTwitterList while keeping it at most reqnum long.
		// It then writes both the new posts and the pushed-out posts to the database. Nothing is
		// written when curTwitterList is empty.
		if (twitterList == null || twitterList.size() == 0) {
			return;
		}
		for (int i = 0; i < twitterList.size(); i++) {
			Log.d(TAG, "twitterList twitter id: " + twitterList.get(i).id
					+ " i：" + i);
		}
		for (int i = 0; i < curTwitterList.size(); i++) {
			Log.d(TAG,
					"curTwitterList twitter id：" + curTwitterList.get(i).id
							+ " i：" + i);
		}
		if (curTwitterList != null && curTwitterList.size() > 0) {
			delTwitterList.clear();
			int size = twitterList.size();
			// New posts are walked from last to first and each is inserted at index 0, so they
			// keep their order on top. For example, with 15 cached posts and 3 new ones, each step
			// removes the oldest: the result is 15 posts with 3 in delTwitterList. With 13 cached
			// posts, only the third step removes one.
			for (int i = 0; i < size; i++) {
				if (curTwitterList.size() == reqnum) {
					delTwitterList.add(curTwitterList.remove(curTwitterList
							.size() - 1));
				}
				curTwitterList.add(0, twitterList.get(size - i - 1));
			}
			TwitterList twitters = new TwitterList();
			twitters.userID = EPhoneApp.uid;
			twitters.type = twitterType;
			twitters.twitterList = twitterList;
			twitters.delTwitterList = delTwitterList;
			// The database receives both the added posts and the removed ones.
			twitterDatabaseImpl.cacheTwitterList(twitters);
		}

		Log.i(TAG,
				"=============================================================");

		for (int i = 0; i < twitterList.size(); i++) {
			Log.d(TAG, "twitterList twitter id: " + twitterList.get(i).id
					+ " i：" + i);
		}
		for (int i = 0; i < curTwitterList.size(); i++) {
			Log.d(TAG,
					"curTwitterList twitter id：" + curTwitterList.get(i).id
							+ " i：" + i);
		}
		for (int i = 0; i < delTwitterList.size(); i++) {
			Log.d(TAG,
					"delTwitterList twitter id：" + delTwitterList.get(i).id
							+ " i：" + i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the result of the viewer opened from an item click.
		if (requestCode == 17
				&& resultCode == Activity.RESULT_OK) {
			Microblog microblog = (Microblog) data
					.getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");
			int position = data.getIntExtra(
					"com.quavivio.ephone.CLICKED_PHOTO_NUM", -1);
			if (position != -1) {
				// position is the twitterList index sent to the viewer in the item click handler.
				Twitter twitter = twitterList.get(position);
				// Only a higher like count updates the post, and the post is then also marked as
				// liked.
				if (microblog.getLikecount() > twitter.likecount) {
					twitter.likecount = microblog.getLikecount();
					twitter.liked = true;
					twitterListAdapter.notifyDataSetChanged();
					// Only the first reqnum positions correspond to the first page, which is the
					// part kept in the cache, so only those are written back.
					if (position < reqnum) {
						twitter.userID = EPhoneApp.me.uid;
						twitter.type = twitterType;
						twitterDatabaseImpl.updateTwitter(twitter);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			// Unbinding stops further service callbacks; the image caches and the sound pool are
			// released as the screen closes.
			mServiceAdapter.doUnbindService();
		}
		EPhoneApp.imageCache.clearCaches();
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

	@Override
	public void onWeiboQunClick(WeiboQun weiboQun) {
		// A selected group loads its first page. A deselect resets qid to 0 and reloads the cached
		// friends list and the newest friend posts.
		if (weiboQun != null && weiboQun.isSelected) {
			qid = weiboQun.id;
			progress.setVisibility(View.VISIBLE);
			pageflag = 0;
			pagetime = 0;
			mServiceAdapter.getQunTwitter("", pageflag, pagetime,
					reqnum, "", String.valueOf(qid));
		} else {
			qid = 0;
			progress.setVisibility(View.VISIBLE);
			new InitTwitterListTask().execute(new Void[] { null });
		}
	}
}
