/*
 * Shows one user's posts in a pull-to-refresh list under a profile header, and from there lets the
 * viewer add the user as a friend, edit a remark name, or open location and post-detail screens.
 * onCreate reads the User from the intent, builds views through addBtnEvent and binds
 * ServiceAdapter; serviceReady then sends the first getUserTwitter with pageflag and pagetime both
 * 0. Replies arrive in callback, split by requestType: 1023 for post pages and 1008 for
 * add-friend. Pulling down asks for posts newer than the first item's sysTime and prepends them.
 * Scrolling to the bottom asks for posts older than the last item and appends them, with
 * mIsRefreshing and mIsLoadingMore keeping one request in flight.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.format.DateUtils;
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

import com.quavivio.ephone.adapter.TwitterListAdapter;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.db.MyFriendsDatabaseImpl;
import com.quavivio.ephone.parse.AddFriendJSONResponse;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.LoadingView;
import com.quavivio.ephone.widget.PullToRefreshBase;
import com.quavivio.ephone.widget.PullToRefreshListView;

import java.util.ArrayList;

// 用户微博列表，ListView带有用户信息header
public class UserTwitterActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, PullToRefreshBase.OnRefreshListener, TwitterListAdapter.OnTwitterElementClickListener {
	private PullToRefreshListView mPullToRefreshListView; // 给ListView增加下拉刷新
	private Button backBtn;
	private TextView nickNameTv;
	private View twitterToastView;
	private Toast twitterToast;
	private TextView twitterToastTv;
	private ProgressBar progress;
	
	private SoundPool soundPool;
	private int soundID;
	
	/**
	 * Both flags start true, so onRefresh and the scroll listener send nothing until the reply to
	 * the initial load clears them.
	 */
	private boolean mIsRefreshing = true;
	private boolean mIsLoadingMore = true;
	/**
	 * Load-more only fires while this is not idle, so onScroll calls made during plain layout,
	 * with the list at rest, do not start a request.
	 */
	private int mCurrentScrollState;
	
	private ListView userTwitterListView;
	private ArrayList<Twitter> userTwitterList;
	private TwitterListAdapter userTwitterAdapter;
	private View headerView;
	private ServiceAdapter mServiceAdapter;
	private User user;
	private RelativeLayout userlay;
	private RelativeLayout linelay;
	private IMImageDownloader imageDownloader; 
	private ImageView userIv;
	private TextView headNickNameTv;
	private TextView headAddressTv;
	private LinearLayout userLocBtn;
	private LinearLayout addFriBtn;
	
	private Button editBtn;
	private LoadingView loadingView;

	private View footerView;
	
	/**
	 * The sysTime boundary sent with pageflag; pageflag 0 with pagetime 0 marks a load from
	 * scratch, which callback appends.
	 */
	private long pagetime;
	public static final int PAGE_DOWN_FLAG = 1;// 下翻页标记
	public static final int PAGE_UP_FLAG = 2;// 上翻页标记
	/**
	 * 0 for a load from scratch, PAGE_DOWN_FLAG for older posts, PAGE_UP_FLAG for newer ones.
	 */
	private int pageflag;
	/**
	 * Also the full page size: a 1023 reply shorter than this is taken as the end of the list.
	 */
	private int reqnum = 15; // 默认加载数
	private MyFriendsDatabaseImpl myFriendsDatabaseImpl;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_twitter);
		user = (User) getIntent().getSerializableExtra("com.quavivio.ephone.USER_TWITTER");
        // Without a usable id nothing is wired, neither service, sound nor views, which is why
        // onDestroy null-checks mServiceAdapter and soundPool.
        if(user != null && user.id != null && !"".equals(user.id)){
        	mServiceAdapter = new ServiceAdapter(this, this);
    		imageDownloader = new IMImageDownloader(0);
    		myFriendsDatabaseImpl = new MyFriendsDatabaseImpl(this);
    		
    		// Volume keys then adjust the same stream the refresh sound plays on.
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    		soundID = soundPool.load(this, R.raw.newblogtoast, 1);
    		
    		addBtnEvent();
    		// The first request waits for serviceReady instead of being sent here.
    		mServiceAdapter.doBindService();
        }
	}
	
	private void addBtnEvent(){
		backBtn = (Button) findViewById(R.id.backBtn);
		progress = (ProgressBar) findViewById(R.id.progress);
		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		backBtn.setOnClickListener(this);
		nickNameTv.setText(user.userName);
		
		// One custom toast is built once and reused for every refresh result; only its text
		// changes.
		twitterToastView = getLayoutInflater().inflate(R.layout.twitter_toast, null);
		twitterToastTv = (TextView) twitterToastView.findViewById(R.id.twitterToastTv);
		twitterToast = new Toast(this);
		twitterToast.setView(twitterToastView);
		twitterToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, (int) UiCommon.INSTANCE.convertDip2Pixel(40));
		twitterToast.setDuration(Toast.LENGTH_SHORT);
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.userTwitterPullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(this);

		userTwitterListView = mPullToRefreshListView.getRefreshableView();
		userTwitterListView.setFadingEdgeLength(0);
		userTwitterListView.setCacheColorHint(Color.TRANSPARENT);
		userTwitterListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		userTwitterListView.setFastScrollEnabled(true);
		userTwitterListView.setDividerHeight(0);
		
		headerView = LayoutInflater.from(this).inflate(R.layout.twitter_header, null);
		userlay = (RelativeLayout) headerView.findViewById(R.id.userlay);
		linelay = (RelativeLayout) headerView.findViewById(R.id.linelay);
		ViewTreeObserver vto = linelay.getViewTreeObserver();
		// 布局完成后根据时间线宽度调整用户信息区域的左边距
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // Early layout passes can report width 0, so the listener stays until a real width
		        // appears, then removes itself so the margin is set once. Example: a 60px line at
		        // density 2 gives 4 + 30 = 34px.
		        if(linelay.getWidth() > 0){
		        	linelay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)userlay.getLayoutParams();
		        	lp.leftMargin = (int) UiCommon.INSTANCE.convertDip2Pixel(2) + linelay.getWidth() / 2;
		        	userlay.setLayoutParams(lp);
		        }
		    }
		});
		userIv = (ImageView) headerView.findViewById(R.id.userIv);
		// Asks for the 80x80 variant by appending a suffix to uHead; the corner size is 90dp
		// converted to pixels.
		imageDownloader.loadRoundedCornerImage(user.uHead + "_" + "80x80" + ".jpg", userIv, true, (int) UiCommon.INSTANCE.convertDip2Pixel(90));
		headNickNameTv = (TextView) headerView.findViewById(R.id.headNickNameTv);
		headAddressTv = (TextView) headerView.findViewById(R.id.headAddressTv);
		headNickNameTv.setText(CommonUtil.getUserShowName(user));
		headAddressTv.setText(user.city + "，" + user.t_count + "个分享");
		userLocBtn = (LinearLayout) headerView.findViewById(R.id.userLocBtn);
		addFriBtn = (LinearLayout) headerView.findViewById(R.id.addFriBtn);
		loadingView = (LoadingView) headerView.findViewById(R.id.loadingView);
		editBtn = (Button)headerView.findViewById(R.id.editBtn);
		// Remark editing is offered only when this user follows me and is not the signed-in user.
		if(user.follow_me && !user.id.equals(EPhoneApp.uid)){
		    editBtn.setVisibility(View.VISIBLE);
		    editBtn.setOnClickListener(this);
		}else{
		    editBtn.setVisibility(View.GONE);
		}
		userLocBtn.setOnClickListener(this);
		// The add-friend button is shown only when signed in and getFriend finds no entry for this
		// user under EPhoneApp.uid; otherwise it keeps its layout visibility.
		if(EPhoneApp.me != null){
			User tempUser = myFriendsDatabaseImpl.getFriend(EPhoneApp.uid, user.id);
			if(tempUser == null){
				addFriBtn.setVisibility(View.VISIBLE);
				addFriBtn.setOnClickListener(this);
			}
		}
		userTwitterListView.addHeaderView(headerView);
		
		// 添加加载更多脚布局
		footerView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
		// Hidden until a load-more starts; clearLoadMore removes it once a short page arrives.
		footerView.setVisibility(View.GONE);
		userTwitterListView.setFooterDividersEnabled(false); // 去掉加载更多与ListView之间的分割线
		userTwitterListView.addFooterView(footerView);

		userTwitterList = new ArrayList<Twitter>();
		// Content width handed to the adapter is the screen width minus 32dp.
		userTwitterAdapter = new TwitterListAdapter(this, userTwitterList, UiCommon.INSTANCE.getScreenWidthPixels(this) - (int)UiCommon.INSTANCE.convertDip2Pixel(32), this);
		userTwitterListView.setAdapter(userTwitterAdapter);
		userTwitterListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes header and footer rows, so this is true once the footer
				// row is on screen.
				boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount);
				// Offline at the bottom while moving, a toast is shown on each such onScroll call
				// and no request is sent.
				if (loadMore && mCurrentScrollState != SCROLL_STATE_IDLE && UiCommon.INSTANCE.checkNetworkConnection() == false) {
					Toast.makeText(UserTwitterActivity.this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
				} else if (!mIsRefreshing && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE
						&& !userTwitterList.isEmpty()) {
					mIsLoadingMore = true;
					progress.setVisibility(View.VISIBLE);
					footerView.setVisibility(View.VISIBLE);
					pageflag  = PAGE_DOWN_FLAG;
					pagetime  = userTwitterList.get(userTwitterList.size()-1).sysTime;
					mServiceAdapter.getUserTwitter(user.id, EPhoneApp.uid, pageflag, pagetime, reqnum);
				}
			}
		});
		
		userTwitterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are header rows and positions past the data are the footer;
				// these return without action, so position 2 maps to index 0.
				if (userTwitterList == null || userTwitterList.size() <= 0 || position < 2 || position - 2 >= userTwitterList.size()) {
					return;
				}
				Twitter twitter = userTwitterList.get(position - 2);  // 列表前有两个header，所以position需要减去2
				Intent intent = new Intent();
				intent.setClass(UserTwitterActivity.this, NearbyPhotoActivity.class);
				intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO", UiCommon.INSTANCE.convertTwitter2Photo(twitter));
				// This index comes back in onActivityResult (request 17) to find which item to
				// update.
				intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", position - 2);
				intent.putExtra("SHOW_COMMENT_BAR", true);
				startActivityForResult(intent, 17);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backBtn) {
			finish();
		} else if (id == R.id.userLocBtn) {
			// Your own profile opens UserLocationActivity directly; other users need coordinates
			// first.
			if (user.id.equals(EPhoneApp.uid)) {
				Intent intent = new Intent(this, UserLocationActivity.class);
				intent.putExtra("com.quavivio.ephone.USER_LOCATION", user);
				startActivity(intent);
			} else {
				// Either coordinate being 0 counts as no location.
				if (user.lng == 0 || user.lat == 0) {
					Toast.makeText(this, "该用户暂无定位信息", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(this, FollowMeActivity.class);
					intent.putExtra("com.quavivio.ephone.USER_LOCATION", user);
					startActivity(intent);
				}
			}
		} else if (id == R.id.addFriBtn) {
			// Ignored until the service is bound; after sending, the button stays hidden and the
			// spinner runs until the 1008 reply.
			if (mServiceAdapter.isServiceReady()) {
				addFriBtn.setVisibility(View.GONE);//先让添加好友按钮隐藏
				loadingView.setVisibility(View.VISIBLE);//显示添加好友等待图标
				loadingView.startAnimation();
				mServiceAdapter.addFriend(EPhoneApp.uid, user.id, "0");
			}
			
		} else if(id == R.id.editBtn){
		    //备注姓名
		    Intent intent = new Intent(this, ModifyRemarkNameActivity.class);
		    intent.putExtra("com.quavivio.ephone.CLICKED_USER", user);
		    startActivityForResult(intent, 1014);
		}
	}

	@Override
	public void serviceReady() {
		// pageflag and pagetime are still 0 here, so this fetches the first page, which callback
		// appends.
		mServiceAdapter.getUserTwitter(user.id, EPhoneApp.uid, pageflag, pagetime, reqnum);
	}
	@Override
	public void callback(int messageId, Result result) {
		if (result != null ) {
			// arg2 of -1 is handled as a network failure: flags are cleared so the next pull or
			// scroll can retry, and a failed add-friend restores the button.
			if(result.arg2 == -1){
				progress.setVisibility(View.GONE);
				if(result.requestType == 1023){
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					mIsRefreshing = false;
					mIsLoadingMore = false;
				}else if(result.requestType == 1008){
					loadingView.setVisibility(View.GONE);
					loadingView.stopAnimation();
					addFriBtn.setVisibility(View.VISIBLE);
				}
				Toast.makeText(UserTwitterActivity.this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			}else if(result.requestType == 1023){
				progress.setVisibility(View.GONE);
				if(result.obj != null){
				    TwitterList twitter = (TwitterList) result.obj;
					ArrayList<Twitter> twitters = twitter.twitterList;
				    // The first load and load-more both append. A refresh on an empty list also
				    // lands here, because onRefresh sets both values to 0.
				    if (
				            (pageflag == 0 && pagetime ==0) || mIsLoadingMore) {
						userTwitterList.addAll(twitters);
						userTwitterAdapter.notifyDataSetChanged();
						// A short page ends paging; for example, with reqnum 15, a reply of 9
						// removes the scroll listener and footer, even on the first load.
						if (twitters.size() < reqnum) {//无更多数据，清除加载更多
							clearLoadMore();
						}
					} else if (mIsRefreshing) {
						if (twitters.size() == 0) {
							twitterToastTv.setText("没有新的微博");
						} else {
							soundPool.play(soundID, 1, 1, 1, 0, 1);
							twitterToastTv.setText("您有"+twitters.size()+"条更新");							
							userTwitterList.addAll(0, twitters);
							userTwitterAdapter.notifyDataSetChanged();
						}
						twitterToast.show();
					}
				}else{
				    Toast.makeText(UserTwitterActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// Runs for both data and null replies: it stops the pull animation and clears both
				// flags so new requests are allowed.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				mIsRefreshing = false;
				mIsLoadingMore = false;
			}else if(result.requestType == 1008){
				AddFriendJSONResponse resp = (AddFriendJSONResponse) result.obj;
				loadingView.setVisibility(View.GONE);//隐藏添加好友时的等待图标
				loadingView.stopAnimation();
				// On success the friend is stored with userID set to the signed-in uid, the same
				// key the header check passes to getFriend.
				if(resp != null && resp.isSuccess()){
					User bUser = UiCommon.INSTANCE.convertPUser2BUser(resp.getUser());
					bUser.userID = EPhoneApp.uid;
					bUser.follow_me = true;
					myFriendsDatabaseImpl.addFriend(bUser);
					Toast.makeText(this, "添加好友成功!", Toast.LENGTH_SHORT).show();
				}else{
					// The button comes back so the user can retry.
					addFriBtn.setVisibility(View.VISIBLE);
					Toast.makeText(this, "添加好友失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Offline, the pull indicator is closed at once and no request is made.
		if (UiCommon.INSTANCE.checkNetworkConnection() == false) {
			Toast.makeText(this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
			mPullToRefreshListView.onRefreshComplete();
			return;
		}
		if (!mIsRefreshing && !mIsLoadingMore) {
			mIsRefreshing = true;
			// Empty list: pageflag and pagetime are 0, like the first load. Otherwise the cursor
			// is the sysTime of item 0, where refreshes prepend, sent with PAGE_UP_FLAG.
			pageflag = userTwitterList == null || userTwitterList.size() == 0 ? 0 : PAGE_UP_FLAG;                                                      
			pagetime = userTwitterList == null || userTwitterList.size() == 0 ? 0 : userTwitterList.get(0).sysTime;
			mServiceAdapter.getUserTwitter(user.id, EPhoneApp.uid, pageflag, pagetime, reqnum);
			// The label records when the request was sent, not when data arrived.
			mPullToRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		}
	}

	private void clearLoadMore() {
		// Dropping the scroll listener turns off load-more, and with it the offline toast at the
		// bottom.
		userTwitterListView.setOnScrollListener(null);
		if (userTwitterListView.getFooterViewsCount() > 0 && footerView != null) {
			userTwitterListView.removeFooterView(footerView);
		}
	}
	@Override
	protected void onDestroy() {
		if(mServiceAdapter != null){
			mServiceAdapter.doUnbindService();
		}
		if(soundPool != null){
			soundPool.release();
		}
		// Clears the app-wide image cache, not only this screen's images.
		EPhoneApp.imageCache.clearCaches();
		super.onDestroy();
	}

	@Override
	public void OnUserIvClick(User user) {
		// Only a different user's avatar opens a new profile; tapping this user's own avatar does
		// nothing.
		if (user.id != null && !user.id.equals(this.user.id)) {
			Intent intent = new Intent(this, UserTwitterActivity.class);
			intent.putExtra("com.quavivio.ephone.USER_TWITTER", user);
			startActivity(intent);
		}
	}
	//点击餐厅名称跳转至RestaurantLocationActivity
	@Override
	public void OnRestaurantClick(Delicacy delicacy) {
		if(delicacy != null){
			Intent intent = new Intent(this, RestaurantLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.RESTAURANT_LOCATION", delicacy);
			startActivity(intent);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){//返回结果成功
			if(requestCode == 17){//跳转至NearbyPhotoActivity
				Microblog microblog = (Microblog) data.getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO"); // NearbyPhotoActivity返回的微博信息
				int position = data.getIntExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", -1); //返回的PHOTO_NUM
				// position indexes userTwitterList directly, the same value sent as
				// CLICKED_PHOTO_NUM when opening the post.
				if(position != -1){ //因为intent设置的默认值为-1，如果不是-1就说明是从NearbyPhotoActivity反馈回来的
					Twitter twitter = userTwitterList.get(position); // 将传回来的微博与点击的微博相比对，有变化就更新
					// Only a higher count is adopted, and it also marks the post liked; for
					// example 3 locally and 4 returned gives 4 and liked.
					if(microblog.getLikecount() > twitter.likecount){
						twitter.likecount = microblog.getLikecount();
						twitter.liked = true;
						userTwitterAdapter.notifyDataSetChanged();
					}
				}
			}else if(requestCode == 1014){
				User u = (User) data.getSerializableExtra("com.quavivio.ephone.CLICKED_USER");
				// Only the remark is copied back, then the header name is shown again so it picks
				// up the new remark.
				user.friendRemark = u.friendRemark;
				headNickNameTv.setText(CommonUtil.getUserShowName(user));
			}
		}
	}
}
