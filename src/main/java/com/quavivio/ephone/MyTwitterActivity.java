/*
 * Shows the signed-in user's own microblog timeline, or a selected group's timeline, in a
 * pull-to-refresh list under a profile header. Once the bound service reports ready, cached posts
 * are read from the local database on a background task and shown, and then the newest page is
 * requested from the service. callback merges each response in one of three ways: it replaces the
 * list for a first page, appends for a scroll-to-bottom page, or prepends for a pull refresh. The
 * shared pageflag/pagetime pair and the mIsRefreshing/mIsLoadingMore flags decide which way is
 * taken, and at most one request is in flight at a time. First pages and refreshes of the user's
 * own timeline are also written back to the database cache.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.Color;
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
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.PullToRefreshBase;
import com.quavivio.ephone.widget.PullToRefreshListView;

import java.util.ArrayList;

public class MyTwitterActivity extends ExFragmentActivity implements ServiceAdapter.ServiceAdapterCallback,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener, TwitterListAdapter.OnTwitterElementClickListener,
        WeiboQunFragment2.OnWeiboQunClickListener {
    private static final String TAG = "MyTwitterActivity";

    private IMImageDownloader imageDownloader;

    private TwitterDatabaseImpl twitterDatabaseImpl;
    private ArrayList<Twitter> curTwitterList;
    private ArrayList<Twitter> delTwitterList;

    private Button backBtn;
    private ProgressBar progress;

    private RelativeLayout linelay;
    private View headerView;
    private RelativeLayout userlay;
    private ImageView userIv;
    private TextView headNickNameTv;
    private TextView headAddressTv;
    private LinearLayout userLocBtn;
    private LinearLayout addFriBtn;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView myTwitterListView;
    private View footerView;
    private TwitterListAdapter myTwitterAdapter;

    private ServiceAdapter mServiceAdapter;

    private View twitterToastView;
    private TextView twitterToastTv;
    private Toast twitterToast;
    private SoundPool soundPool;
    private int soundID;

    /**
     * Both flags start true so that neither pulling nor scrolling can send a request before the
     * first service response arrives; callback clears both after any handled response or network
     * failure.
     */
    private boolean mIsRefreshing = true, mIsLoadingMore = true;
    private int mCurrentScrollState;
    private AbsListView.OnScrollListener loadMoreScrollListener;

    /**
     * Backs the adapter and holds every post on screen, including older pages; curTwitterList
     * mirrors only the cached newest page.
     */
    private ArrayList<Twitter> myTwitterList;

    /**
     * Zero selects the user's own timeline; any other value makes paging and refresh call
     * getQunTwitter with this id.
     */
    private int qid; // 微博群ID
    
    private WeiboQunFragment2 weiboQunFragment;
    
    private FragmentTransaction fragmentTransaction;
    /**
     * 每次请求的微博条数
     */
    private int reqnum = 15;
    public static final int PAGE_DOWN_FLAG = 1;
    public static final int PAGE_UP_FLAG = 2;

    /**
     * 传入的时间戳，当从0开始时，表示第一次进入列表
     */
    private long pagetime;

    /**
     * 由pagetime和pageflag组成抓取当前最新reqnum条微博
     * <p/>
     * <br>当pageflag=0表示pageflag无效，得到最新的reqnum条微博
     * <p/>
     * <br>当pageflag=0&&pagetime=0表示返回最新的reqnum条微博信息
     * <p/>
     * <br>当pageflag=1&&pagetime=a表示向下翻页，取微博创建时间不晚于a的reqnum条微博
     * <p/>
     * <br>当pageflag=2&&pagetime=b表示向上翻页，取微博创建时间晚于b的最新reqnum条微博
     */
    private int pageflag;

    private MKSearch mSearch = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // addBtnEvent builds every view before doBindService is called, because serviceReady and
        // callback touch those views as soon as the service answers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_twitter);
        mServiceAdapter = new ServiceAdapter(this, this);
        imageDownloader = new IMImageDownloader(0);
        twitterDatabaseImpl = new TwitterDatabaseImpl(this);

        // 调整音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // One stream is enough, because the only sound is the short new-posts cue played from
        // callback.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundID = soundPool.load(this, R.raw.newblogtoast, 1);

        addBtnEvent();

        mServiceAdapter.doBindService();

    }

    private void addBtnEvent() {
        backBtn = (Button) findViewById(R.id.backBtn);
        progress = (ProgressBar) findViewById(R.id.progress);

        backBtn.setOnClickListener(this);

        twitterToastView = this.getLayoutInflater().inflate(R.layout.twitter_toast, null);
        twitterToastTv = (TextView) twitterToastView.findViewById(R.id.twitterToastTv);

        // 提示新微博动画
        twitterToast = new Toast(this);
        twitterToast.setView(twitterToastView);
        twitterToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
                (int) UiCommon.INSTANCE.convertDip2Pixel(40));
        twitterToast.setDuration(Toast.LENGTH_SHORT);

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.myTwitterPullToRefreshListView);
        mPullToRefreshListView.setOnRefreshListener(this);
        myTwitterListView = mPullToRefreshListView.getRefreshableView();
        myTwitterListView.setFadingEdgeLength(0);
        myTwitterListView.setCacheColorHint(0);
        myTwitterListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        myTwitterListView.setFastScrollEnabled(true);
        myTwitterListView.setDividerHeight(0);

        headerView = LayoutInflater.from(this).inflate(R.layout.twitter_header, null);
        userlay = (RelativeLayout) headerView.findViewById(R.id.userlay);
        linelay = (RelativeLayout) headerView.findViewById(R.id.linelay);
        // linelay has no width until its first layout pass, so the margin is computed in a
        // global-layout callback.
        ViewTreeObserver vto = linelay.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first pass with a real width, so the margin
                // is set only once: with a 60px line and 2dp = 4px, the left margin becomes 4 + 30
                // = 34px.
                if (linelay.getWidth() > 0) {
                    linelay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userlay.getLayoutParams();
                    lp.leftMargin = (int) UiCommon.INSTANCE.convertDip2Pixel(2) + linelay.getWidth() / 2;
                    userlay.setLayoutParams(lp);
                }
            }
        });

        userIv = (ImageView) headerView.findViewById(R.id.userIv);
        // A failure while loading the avatar is only printed, so the rest of the header is still
        // built.
        try {
            imageDownloader.loadRoundedCornerImage(
                    EPhoneApp.me.userPic + "_" + "80x80" + ".jpg", userIv, true, (int) UiCommon.INSTANCE.convertDip2Pixel(90));
        } catch (Exception e) {
            e.printStackTrace();
        }
        headNickNameTv = (TextView) headerView.findViewById(R.id.headNickNameTv);
        headAddressTv = (TextView) headerView.findViewById(R.id.headAddressTv);
        headNickNameTv.setText(EPhoneApp.me.userName);
        // Shows the city followed by the post count; both are refreshed later from reverse
        // geocoding and from the t_count of the newest post.
        headAddressTv.setText(EPhoneApp.me.city + "，" + EPhoneApp.me.t_count + "个分享");
        
        userLocBtn = (LinearLayout) headerView.findViewById(R.id.userLocBtn);
        addFriBtn = (LinearLayout) headerView.findViewById(R.id.addFriBtn);
        userLocBtn.setOnClickListener(this);
        addFriBtn.setVisibility(View.GONE);
        myTwitterListView.addHeaderView(headerView);

        // 城市为空 取百度Location
		if (EPhoneApp.me.city == null || EPhoneApp.me.city.equals("未知城市")) {
			initSearch();
		}
        
        footerView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
        // The load-more footer stays hidden until the scroll listener starts fetching an older
        // page.
        footerView.setVisibility(View.GONE);
        myTwitterListView.setFooterDividersEnabled(false);
        myTwitterListView.addFooterView(footerView);

        curTwitterList = new ArrayList<Twitter>();
        delTwitterList = new ArrayList<Twitter>();
        myTwitterList = new ArrayList<Twitter>();

        // Gives the adapter the screen width less 32dp for item content; on a 720px screen at
        // density 2 that is 720 - 64 = 656px.
        myTwitterAdapter = new TwitterListAdapter(this, myTwitterList, UiCommon.INSTANCE.getScreenWidthPixels(this)
                        - (int) UiCommon.INSTANCE.convertDip2Pixel(32), this);
        myTwitterListView.setAdapter(myTwitterAdapter);
        loadMoreScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean isScrollToBottom = false;
                // totalItemCount counts header and footer rows as well, so with 10 first visible,
                // 6 visible and 16 total the list counts as scrolled to the bottom.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isScrollToBottom = true;
                }

                // Both branches react only while the user is scrolling, so
                // layout passes that already show the bottom trigger nothing.
                if (isScrollToBottom && mCurrentScrollState != SCROLL_STATE_IDLE && !UiCommon.INSTANCE.checkNetworkConnection()) {
                    Toast.makeText(MyTwitterActivity.this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
                } else if (!mIsRefreshing && !mIsLoadingMore && isScrollToBottom && mCurrentScrollState != SCROLL_STATE_IDLE) {
                    // Setting the busy flag first blocks further load-more and pull-refresh
                    // requests until callback clears it.
                    mIsLoadingMore = true;
                    progress.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.VISIBLE);

                    pageflag = PAGE_DOWN_FLAG;// 向下翻页
                    // Asks for posts no later than the sysTime of the oldest post on screen;
                    // callback sees a non-zero pagetime and mIsLoadingMore set, so it appends the
                    // page.
                    pagetime = myTwitterList.get(myTwitterList.size() - 1).sysTime;
                    if (qid == 0)
                        mServiceAdapter.getUserTwitter(EPhoneApp.uid, EPhoneApp.uid, pageflag, pagetime, reqnum);
                    else
                        // 如果是微博群的微博，则调用getQunTwitter
                        mServiceAdapter.getQunTwitter(EPhoneApp.uid, pageflag, pagetime, reqnum, "", String.valueOf(qid));
                }
            }
        };
        myTwitterListView.setOnScrollListener(loadMoreScrollListener);
        myTwitterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first two list positions are non-data rows (headerView is one of them), so
                // position 2 maps to myTwitterList index 0; the bounds check drops header and
                // footer taps.
                if (myTwitterList != null && myTwitterList.size() > 0 && position >= 2
                        && position - 2 < myTwitterList.size()) {
                    Twitter item = myTwitterList.get(position - 2);
                    Intent intent = new Intent();
                    intent.setClass(MyTwitterActivity.this, NearbyPhotoActivity.class);
                    intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO", UiCommon.INSTANCE.convertTwitter2Photo(item));
                    // The same index comes back in onActivityResult under request code 17 to find
                    // the post whose like count may have changed.
                    intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", position - 2);
                    intent.putExtra("SHOW_COMMENT_BAR", true);
                    startActivityForResult(intent, 17);
                }
            }
        });
        
        // Group selections made in this fragment come back through onWeiboQunClick.
        weiboQunFragment = new WeiboQunFragment2(EPhoneApp.me.userName);
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.qun_container, weiboQunFragment);
        fragmentTransaction.commit();
    }

    private void initSearch() {
        mSearch = new MKSearch();
		// Of all the listener methods, only onGetAddrResult does any work; the other result types
		// are never requested here.
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A successful lookup with a city stores that city on the shared user object and
				// rewrites the header line with the current post count.
				if (error == 0 && res != null && res.addressComponents.city != null) {
					EPhoneApp.me.city = res.addressComponents.city;
					headAddressTv.setText(res.addressComponents.city	+ "，" + EPhoneApp.me.t_count + "个分享");
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}

			@Override
			public void onGetRGCShareUrlResult(String url, int arg1) {
			}
		});
		// Without a current fix no lookup is made and the header keeps its original text. Degrees
		// are scaled by 1E6 into integer microdegrees (31.2304 becomes 31230400) and passed
		// through LatLonUtil.fromWgs84ToBaidu before the query.
		if (EPhoneApp.currentLocation != null)
			mSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(
					new GeoPoint((int) (EPhoneApp.currentLocation
							.getLatitude() * 1E6), (int) (EPhoneApp.currentLocation
							.getLongitude() * 1E6))));
	}

    /**
     * Reads the type-1 cache for the current uid on a worker thread, then shows it on the main
     * thread before going to the network.
     */
    private class InitMyTwitterTask extends AsyncTask<Void, Void, ArrayList<Twitter>> {
        @Override
        protected ArrayList<Twitter> doInBackground(Void... params) {
            return twitterDatabaseImpl.queryTwitterList(EPhoneApp.uid, 1);
        }

        @Override
        protected void onPostExecute(ArrayList<Twitter> result) {
            // An empty or null cache leaves the list as it is; the network request below still
            // follows.
            if (result != null && result.size() > 0) {

                Log.d(TAG, "mytwitter cache list：" + result.size());
                curTwitterList.clear();
                // curTwitterList is seeded from the cache so that cacheTwitterList can later work
                // out which cached rows fall out of the window.
                curTwitterList.addAll(result);

                myTwitterList.clear();
                myTwitterList.addAll(result);
                myTwitterAdapter.notifyDataSetChanged();

                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

            // Resetting both values to zero makes callback treat the reply as a first page that
            // replaces whatever the cache showed. This request always targets the user's own
            // timeline, whatever qid holds.
            pageflag = 0;
            pagetime = 0;
            mServiceAdapter.getUserTwitter(EPhoneApp.uid, EPhoneApp.uid, pageflag, pagetime, reqnum);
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
                intent.putExtra("com.quavivio.ephone.USER_LOCATION", UiCommon.INSTANCE.convertPUser2BUser(EPhoneApp.me));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void serviceReady() {
        // Entry point of the startup sequence: cache read first, then the first network page.
        new InitMyTwitterTask().execute((Void) null);
    }

    @Override
    public void callback(int messageId, Result result) {
        // A null result is ignored, and in that case the busy flags stay as they were.
        if (null != result) {
            // arg2 == -1 marks a network failure. The progress bar is hidden, a toast shown and
            // the pull and busy flags are reset.
            if (result.arg2 == -1) {
                progress.setVisibility(View.GONE);
                Toast.makeText(MyTwitterActivity.this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
                if (mPullToRefreshListView.isRefreshing()) {
                    mPullToRefreshListView.onRefreshComplete();
                }
                mIsRefreshing = false;
                mIsLoadingMore = false;
            } else {
                // 1023 and 1057 replies are handled alike, except that only 1023 replies are
                // written to the database. Other request types change nothing, flags included.
                switch (result.requestType) {
                    case 1023:
                    case 1057: {
                        progress.setVisibility(View.GONE);
                        if (result.obj != null) {
                            final TwitterList twitter = (TwitterList) result.obj;
                            final ArrayList<Twitter> twitters = twitter.twitterList;
                            if (twitter.success) {
                                // The first-page test comes before the flag tests, because at
                                // startup both flags are still true and would otherwise send the
                                // reply to the append branch.
                                if (pageflag == 0 && pagetime == 0) {
                                    curTwitterList.clear();
                                    myTwitterList.clear();

                                    curTwitterList.addAll(twitters);
                                    myTwitterList.addAll(twitters);
                                    myTwitterAdapter.notifyDataSetChanged();

                                    // A short page means there is nothing older: with reqnum 15, a
                                    // reply of 9 posts turns off scroll paging, while a full 15
                                    // turns it back on.
                                    if (twitters.size() < reqnum) {
                                        clearLoadMore();
                                    } else {
                                        restoreLoadMore();
                                    }

                                    // 刷新后的微博列表缓存至数据库
                                    if (twitters != null && twitters.size() > 0) {
                                        // The author's post count is read from the newest post's
                                        // user object and shown in the header.
                                        EPhoneApp.me.t_count = twitters.get(0).user.t_count;
										headAddressTv.setText(EPhoneApp.me.city
												+ "，" + EPhoneApp.me.t_count + "个分享");

                                        if (result.requestType == 1023) {
                                            // Writes the whole first page to the database off the
                                            // main thread, tagged with the current uid and cache
                                            // type 1, which is the type InitMyTwitterTask reads
                                            // back.
                                            new Thread() {
                                                public void run() {
                                                    twitter.userID = EPhoneApp.uid;
                                                    twitter.type = 1;
                                                    twitterDatabaseImpl.initCacheTwitterList(twitter);
                                                }
                                            }.start();
                                        }
                                    }

                                } else if (mIsLoadingMore) {
                                    // The older page goes at the end; curTwitterList is not
                                    // touched, since only the newest page is mirrored in the
                                    // cache.
                                    myTwitterList.addAll(twitters);
                                    myTwitterAdapter.notifyDataSetChanged();

                                    if (twitters.size() < reqnum) {
                                        clearLoadMore();
                                    }

                                    Log.i(TAG, "=============================================================");
                                    for (int i = 0; i < myTwitterList.size(); i++) {
                                        Log.d(TAG, "myTwitterList twitter id: " + myTwitterList.get(i).id + " i：" + i);
                                    }
                                    for (int i = 0; i < twitters.size(); i++) {
                                        Log.d(TAG, "twitters twitter id：" + twitters.get(i).id + " i：" + i);
                                    }

                                } else if (mIsRefreshing) {
                                    // An empty refresh still shows the top toast, with the
                                    // no-new-posts text.
                                    if (twitters.size() == 0) {
                                        // 表示当前已经是最新的微博
                                        twitterToastTv.setText("没有新的微博");
                                    } else {
                                        soundPool.play(soundID, 1, 1, 1, 0, 1);
                                        twitterToastTv.setText("您有" + twitters.size() + "条更新");
                                        // Newer posts go in front of the list, matching the
                                        // PAGE_UP request that used the newest sysTime.
                                        myTwitterList.addAll(0, twitters);

                                        myTwitterAdapter.notifyDataSetChanged();

                                        EPhoneApp.me.t_count = twitters.get(0).user.t_count;
										headAddressTv.setText(EPhoneApp.me.city
												+ "，" + EPhoneApp.me.t_count + "个分享");

                                        if (result.requestType == 1023) {
                                            new Thread() {
                                                public void run() {
                                                    // Runs on a new thread; cacheTwitterList is
                                                    // synchronized, so overlapping refresh writes are
                                                    // serialized.
                                                    cacheTwitterList(twitters);
                                                }
                                            }.start();
                                        }
                                    }
                                    twitterToast.show();
                                }
                            } else {
                                Toast.makeText(this, "获取数据失败:" + twitter.msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }

                        // Every handled reply, whether it succeeded or failed, stops the pull
                        // spinner and clears both busy flags, which allows the next pull or page
                        // request.
                        if (mPullToRefreshListView.isRefreshing()) {
                            mPullToRefreshListView.onRefreshComplete();
                        }

                        mIsRefreshing = false;
                        mIsLoadingMore = false;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // With no connection the spinner is stopped at once, because no reply will arrive to stop
        // it.
        if (!UiCommon.INSTANCE.checkNetworkConnection()) {
            Toast.makeText(MyTwitterActivity.this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
            mPullToRefreshListView.onRefreshComplete();
        } else if (!mIsRefreshing && !mIsLoadingMore) {
            mIsRefreshing = true;
            // An empty list asks for the newest page (0, 0), which callback handles as a first
            // page; otherwise it asks for posts newer than the first item's sysTime.
            pageflag = myTwitterList == null || myTwitterList.size() == 0 ? 0 : PAGE_UP_FLAG;
            pagetime = myTwitterList == null || myTwitterList.size() == 0 ? 0 : myTwitterList.get(0).sysTime;
            if (qid == 0)
                mServiceAdapter.getUserTwitter(EPhoneApp.uid, EPhoneApp.uid, pageflag, pagetime, reqnum);
            else
                // 如果是微博群的微博，则调用getQunTwitter
                mServiceAdapter.getQunTwitter(EPhoneApp.uid, pageflag, pagetime, reqnum, "", String.valueOf(qid));
            // Update the LastUpdatedLabel
            mPullToRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        }
    }

    /**
     * 移除滚动到底部加载更多
     */
    private void clearLoadMore() {
        // Paging stays off until a later full first page sets the scroll listener again through
        // restoreLoadMore.
        myTwitterListView.setOnScrollListener(null);
        // Removes the footer only while one is attached, so repeated calls are harmless.
        if (myTwitterListView.getFooterViewsCount() > 0 && footerView != null) {
            myTwitterListView.removeFooterView(footerView);
        }
    }

    /**
     * 恢复滚动到底部加载更多
     */
    private void restoreLoadMore() {
        myTwitterListView.setOnScrollListener(loadMoreScrollListener);
        // Re-adds the footer only when none is attached, so it is never added twice.
        if (myTwitterListView.getFooterViewsCount() == 0 && footerView != null) {
            myTwitterListView.addFooterView(footerView);
        }
    }

    /**
     * Runs on worker threads and keeps the cached newest page at most reqnum long; posts pushed
     * past that go into delTwitterList so the database can drop them in the same cacheTwitterList
     * call.
     */
    private synchronized void cacheTwitterList(ArrayList<Twitter> twitterList) {
        if (twitterList == null || twitterList.size() == 0) return;
        for (int i = 0; i < twitterList.size(); i++) {
            Log.d(TAG, "twitterList twitter id: " + twitterList.get(i).id + " i：" + i);
        }
        for (int i = 0; i < curTwitterList.size(); i++) {
            Log.d(TAG, "curTwitterList twitter id：" + curTwitterList.get(i).id + " i：" + i);
        }

        // With no current cache window nothing is written; only first-page replies through
        // initCacheTwitterList create one.
        if (curTwitterList != null && curTwitterList.size() > 0) {
            delTwitterList.clear();
            int len = twitterList.size();
            for (int i = 0; i < len; i++) {
                // Once the window is full, each new post evicts the oldest one. With 14 cached and
                // 3 new, the first insert brings it to 15 and the next two each evict one.
                if (curTwitterList.size() == reqnum) {
                    delTwitterList.add(curTwitterList.remove(curTwitterList.size() - 1));
                }
                // Inserting from the end of twitterList towards its start keeps the original order
                // at the front: new [A,B,C] inserts C, then B, then A, which gives [A,B,C,...].
                curTwitterList.add(0, twitterList.get(len - i - 1));
            }
            TwitterList twitters = new TwitterList();
            twitters.userID = EPhoneApp.uid;
            twitters.type = 1;
            twitters.twitterList = twitterList;
            twitters.delTwitterList = delTwitterList;
            twitterDatabaseImpl.cacheTwitterList(twitters);
        }

        Log.i(TAG, "=============================================================");
        for (int i = 0; i < twitterList.size(); i++) {
            Log.d(TAG, "twitterList twitter id: " + twitterList.get(i).id + " i：" + i);
        }

        for (int i = 0; i < curTwitterList.size(); i++) {
            Log.d(TAG, "curTwitterList twitter id：" + curTwitterList.get(i).id + " i：" + i);
        }

        for (int i = 0; i < delTwitterList.size(); i++) {
            Log.d(TAG, "delTwitterList twitter id：" + delTwitterList.get(i).id + " i：" + i);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds the service before the shared image cache is cleared and the sound pool is
        // released, so no further callback plays a released sound.
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }

        EPhoneApp.imageCache.clearCaches();
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void OnUserIvClick(User user) {
        // Tapping the user's own avatar, or one with a null id, opens nothing.
        if (user.id != null && !EPhoneApp.me.uid.equals(user.id)) {
            Intent intent = new Intent(this, UserTwitterActivity.class);
            intent.putExtra("com.quavivio.ephone.USER_TWITTER", user);
            startActivity(intent);
        }
    }

    @Override
    public void OnRestaurantClick(Delicacy delicacy) {
        if (delicacy != null) {
            Intent intent = new Intent(this, RestaurantLocationActivity.class);
            intent.putExtra("com.quavivio.ephone.RESTAURANT_LOCATION", delicacy);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 17 is the request code used by the list item click, and its index extra is the
        // myTwitterList position.
        if (resultCode == RESULT_OK && requestCode == 17) {
            Microblog blog = (Microblog) data.getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");
            int index = data.getIntExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", -1);
            if (index != -1) {
                Twitter twitter = myTwitterList.get(index);
                // Only an increased like count is applied; the post is marked liked and the list
                // redrawn.
                if (blog.getLikecount() > twitter.likecount) {
                    twitter.likecount = blog.getLikecount();
                    twitter.liked = true;
                    myTwitterAdapter.notifyDataSetChanged();
                    // Only positions inside the first page are cached, so a post at index 20 with
                    // reqnum 15 is updated in memory only.
                    if (index < reqnum) {
                        twitter.userID = EPhoneApp.me.uid;
                        twitter.type = 1;
                        twitterDatabaseImpl.updateTwitter(twitter);
                    }
                }
            }
        }
    }

    @Override
    public void onWeiboQunClick(WeiboQun weiboQun) {
        // Selecting a group fetches that group's newest page, and resetting pageflag and pagetime
        // makes callback replace the list with it.
        if (weiboQun != null && weiboQun.isSelected) {
            qid = weiboQun.id;
            progress.setVisibility(View.VISIBLE);
            this.pageflag = 0;
            this.pagetime = 0;
            mServiceAdapter.getQunTwitter(EPhoneApp.uid, pageflag, pagetime, reqnum, "", String.valueOf(qid));
        } else {
            // Deselecting returns to the user's own timeline: qid becomes 0, the cached posts are
            // shown and the newest page is fetched again.
            qid = 0;
            progress.setVisibility(View.VISIBLE);
            new InitMyTwitterTask().execute((Void) null); //若是点击"我"按钮，需要读数据库中存在的缓存数据显示到页面上
        }
    }

}
