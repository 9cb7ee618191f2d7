/*
 * Shows strangers inside a latitude/longitude box passed in the launching intent and lets the user
 * add them as friends. onCreate reads the box, builds the list and binds ServiceAdapter. Once the
 * service reports ready, serviceReady requests up to number users, and callback fills the list
 * with the reply. A friend-add click sends a request whose id is mapped to the row position in
 * addFriList, so callback can find that row when the reply for that id arrives. A successful add
 * also stores the friend in the local friends database.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavivio.ephone.adapter.AddUserListAdapter;
import com.quavivio.ephone.db.MyFriendsDatabaseImpl;
import com.quavivio.ephone.parse.AddFriendJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.UiCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NearbyUserActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback,View.OnClickListener, AddUserListAdapter.OnAddFriendClickListener {

	private ServiceAdapter mServiceAdapter;
	/**
	 * Corners of the search box; they stay 0.0 when the intent has no extras.
	 */
	private double topRightLng,topRightLat,btmLeftLng,btmLeftLat;
	/**
	 * Maximum count of users asked for in the nearby request.
	 */
	private int number = 20;
	private LinearLayout backBtn;
	private LinearLayout searchLocationBtn;
	private LinearLayout searchUserBtn;
	private ListView nearbyUserListView;
	private List<User> nearbyUserList;
	private AddUserListAdapter nearbyUserListAdapter;
	private ProgressBar progress;
	// request id -> list position of the user being added
	private HashMap<Integer, Integer> addFriList;
	private MyFriendsDatabaseImpl myFriendsDatabaseImpl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_user);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bundle.getDouble yields 0.0 for a missing key, so an absent corner also becomes 0.0.
		if (bundle != null) {
			topRightLng = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG");
			topRightLat = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT");
			btmLeftLng = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG");
			btmLeftLat = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT");
		}
		mServiceAdapter = new ServiceAdapter(this, this);
		myFriendsDatabaseImpl = new MyFriendsDatabaseImpl(this);
		
		// The list, its adapter and addFriList must exist before any service reply can reach
		// callback or serviceReady, so views are set up before binding.
		addBtnEvent();
		mServiceAdapter.doBindService();
	}
	
	private void addBtnEvent(){
		backBtn = (LinearLayout)findViewById(R.id.backBtn);
		progress = (ProgressBar)findViewById(R.id.progress);
		backBtn.setOnClickListener(this);
		searchLocationBtn = (LinearLayout)findViewById(R.id.searchLocationBtn);
		searchUserBtn = (LinearLayout)findViewById(R.id.searchUserBtn);
		searchLocationBtn.setOnClickListener(this);
		searchUserBtn.setOnClickListener(this);
		nearbyUserListView = (ListView)findViewById(R.id.nearbyUserListView);
		// Fading edge, cache hint, selector and divider are all cleared so rows draw without list
		// decoration.
		nearbyUserListView.setFadingEdgeLength(0);
		nearbyUserListView.setCacheColorHint(0);
		nearbyUserListView.setSelector(new ColorDrawable(0));
		nearbyUserListView.setDividerHeight(0);
		nearbyUserList = new ArrayList<User>();
		nearbyUserListAdapter = new AddUserListAdapter(this,nearbyUserList,this);
		nearbyUserListView.setAdapter(nearbyUserListAdapter);
		addFriList = new HashMap<Integer, Integer>();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.searchLocationBtn:
			Intent intent = new Intent();
			intent.setClass(NearbyUserActivity.this, SearchCityActivity.class);
			startActivity(intent);
			break;
		case R.id.searchUserBtn:
			intent = new Intent();
			intent.setClass(NearbyUserActivity.this, SearchUserActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if(result!=null){
			// An arg2 of -1 is shown as a network error for any request type, and the pending
			// load or friend add stops its spinner.
			if(result.arg2 == -1){
				if(result.requestType == 1029){
					progress.setVisibility(View.GONE);
				}else if(result.requestType == 1008){
					nearbyUserList.get(addFriList.get(messageId)).isAdding = false;
					nearbyUserListAdapter.notifyDataSetChanged();
				}
				Toast.makeText(NearbyUserActivity.this,"网路异常，请重试！", Toast.LENGTH_SHORT).show();
			}else{
				if(result.requestType == 1029){
					progress.setVisibility(View.GONE);
					if(result.obj != null){
						// New users are appended after any rows already shown rather than
						// replacing them.
						nearbyUserList.addAll((ArrayList<User>) result.obj);
						nearbyUserListAdapter.notifyDataSetChanged();
					}else{
						Toast.makeText(NearbyUserActivity.this,"获取数据失败", Toast.LENGTH_SHORT).show();
					}
				}else if(result.requestType == 1008){
					AddFriendJSONResponse response = (AddFriendJSONResponse)result.obj;
					if(response != null && response.isSuccess()){
						// On success the row is marked added and no longer adding so the adapter
						// redraws it, then a converted copy is saved locally.
						User user = nearbyUserList.get(addFriList.get(messageId));
						user.isAdded = true;
						user.isAdding = false;
						nearbyUserListAdapter.notifyDataSetChanged();
						//添加好友成功后，添加好友到本地数据库
						com.quavivio.ephone.bean.User friend = UiCommon.INSTANCE.convertPUser2BUser(user);
						// The stored friend belongs to the current account (EPhoneApp.uid) and is
						// marked as following back.
						friend.userID = EPhoneApp.uid;
						friend.follow_me = true;
						myFriendsDatabaseImpl.addFriend(friend);
						Toast.makeText(NearbyUserActivity.this,"添加好友成功!", Toast.LENGTH_SHORT).show();
					}else{
						User user = nearbyUserList.get(addFriList.get(messageId));
						user.isAdding = false;
						nearbyUserListAdapter.notifyDataSetChanged();
						Toast.makeText(NearbyUserActivity.this,"添加好友失败!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void serviceReady() {
		// Readiness is checked again, so the nearby request only goes out with a ready service.
		if (mServiceAdapter.isServiceReady()) {
			mServiceAdapter.getNearbyStranger(topRightLng,topRightLat,btmLeftLng,btmLeftLat,number);
		}
	}

	@Override
	public void onAddFriendClick(int position) {
		User user = nearbyUserList.get(position);
		// The returned request id is what links the later callback to this row.
		int reqID = mServiceAdapter.addFriend(EPhoneApp.uid, user.uid, "0");
		addFriList.put(reqID, position);
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds the service bound in onCreate; the null check covers an onCreate that stopped
		// before the adapter was created.
		if(mServiceAdapter!=null){
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

}
