/*
 * Lists the user's friends, with the current user first and online friends ahead of offline ones.
 * Once the service is bound, a background task loads the cached list from MyFriendsDatabaseImpl,
 * shows it, and then asks the service for the current list. A 1039 result replaces the shown list
 * and rewrites the cache on a separate thread. Delete requests record their messageId against a
 * row position in delFriList, so the 1009 result can update that row. onActivityResult copies back
 * an edited friend remark.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavivio.ephone.adapter.MyFriendsListAdapter;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.UserList;
import com.quavivio.ephone.db.MyFriendsDatabaseImpl;
import com.quavivio.ephone.parse.DelFriendJSONResponse;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyFriendsActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, AdapterView.OnItemClickListener, MyFriendsListAdapter.OnDelFriendClickListener{
	
	private ProgressBar progress;
	private LinearLayout backBtn;
	private Button addFriBtn;
	private ListView myFriendsListView;
	
	private MyFriendsListAdapter myFriendsListAdapter;
	private ServiceAdapter mServiceAdapter;
	
	/**
	 * Map bounds read from the launching intent's extras, when present; they stay 0 otherwise.
	 */
	private double topRightLng;
	private double topRightLat;
	private double btmLeftLng;
	private double btmLeftLat;
	private ArrayList<User> myFriendsList;
	private MyFriendsDatabaseImpl myFriendsDatabaseImpl;
	/**
	 * Entries are added when a delete is sent and read when its 1009 result arrives.
	 */
	private HashMap<Integer, Integer> delFriList;//key=Result.messageId,value=position in myFriendsList

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_friends);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			topRightLng = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLNG");
			topRightLat = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_TOPRIGHTLAT");
			btmLeftLng = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLNG");
			btmLeftLat = bundle.getDouble("com.quavivio.ephone.NEARBY_TWITTER_BTMLEFTLAT");
		}
		
		initLayout();
	}
	
	private void initLayout() {
		mServiceAdapter = new ServiceAdapter(this, this);
		myFriendsDatabaseImpl = new MyFriendsDatabaseImpl(this);
		backBtn = (LinearLayout) findViewById(R.id.backBtn);
		addFriBtn = (Button) findViewById(R.id.addFriBtn);
		progress = (ProgressBar)findViewById(R.id.progress);
		backBtn.setOnClickListener(this);
		addFriBtn.setOnClickListener(this);
		// The add-friend button is wired to a click listener but hidden.
		addFriBtn.setVisibility(View.GONE);
		
		myFriendsListView = (ListView) findViewById(R.id.myFriendsListView);
		myFriendsListView.setFadingEdgeLength(0);
		myFriendsListView.setCacheColorHint(0);
		// The transparent selector and zero divider height remove the default list styling.
		myFriendsListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		myFriendsListView.setDividerHeight(0);
		myFriendsList = new ArrayList<User>();
		// The adapter holds myFriendsList itself, so later clear and addAll calls followed by
		// notifyDataSetChanged update the rows.
		myFriendsListAdapter = new MyFriendsListAdapter(this, myFriendsList, this);
		myFriendsListView.setAdapter(myFriendsListAdapter);
		myFriendsListView.setOnItemClickListener(this);
		delFriList = new HashMap<Integer, Integer>();
		// Loading starts only after binding, through serviceReady.
		mServiceAdapter.doBindService();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (myFriendsList != null && position < myFriendsList.size()) {
			User user = myFriendsList.get(position);
			Intent intent = new Intent(this, UserTwitterActivity.class);
			intent.putExtra("com.quavivio.ephone.USER_TWITTER", user);
			startActivity(intent);
		}
	}
	
	@Override
	public void serviceReady() {
		// The database read runs on the AsyncTask's worker thread.
		new InitMyFriendsTask().execute((Void)null);
	}
	
	/**
	 * Orders online users before offline users and treats users with the same status as equal.
	 * Collections.sort is stable, so order within each group is kept: [off A, on B, off C] becomes
	 * [on B, off A, off C].
	 */
	private Comparator<User> comparator = new Comparator<User>() {
		@Override
		public int compare(User u1, User u2) {
			if(u1.online && !u2.online)
				return -1;
			else if(u1.online == u2.online)
				return 0;
			else
				return 1;
		}
	};
	
	private class InitMyFriendsTask extends AsyncTask<Void, Void, ArrayList<User>> {

		@Override
		protected ArrayList<User> doInBackground(Void... params) {
			return myFriendsDatabaseImpl.queryMyFriends(EPhoneApp.uid);
		}

		@Override
		protected void onPostExecute(ArrayList<User> result) {
			// An empty or missing cache shows nothing but still goes on to the network request.
			if(result != null && result.size() > 0) {
				Collections.sort(result, comparator);
				putFirstAndSetOnline(result);
				myFriendsList.addAll(result);
				myFriendsListAdapter.notifyDataSetChanged();
			}
			// Runs on the UI thread after the cached list is shown, whether or not the cache had
			// rows.
			mServiceAdapter.getUserFriends();
		}
	}
	
	/**
	 * Moves the first user whose id equals EPhoneApp.uid to index 0 and marks them online; a list
	 * without that user is left as is. It runs after sorting so the current user ends up ahead of
	 * the online group.
	 */
	private void putFirstAndSetOnline(List<User> userList) {
		for(int i = 0; i < userList.size(); i++) {
			User u = userList.get(i);
			if(u.id != null && u.id.equals(EPhoneApp.uid)) {
				userList.remove(i);
				u.online = true;
				userList.add(0, u);
				break;
			}
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if(result != null) {
			// arg2 of -1 marks a failed request of any type, and only the progress bar and a toast
			// are updated.
			if(result.arg2 == -1) {
				progress.setVisibility(View.GONE);
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else if(result.requestType == 1039) {
				
				progress.setVisibility(View.GONE);
				
				if(result.obj != null) {
					final UserList users = (UserList) result.obj;
					ArrayList<User> userList = users.userList;
					Collections.sort(userList, comparator);
					putFirstAndSetOnline(userList);
					// The list is replaced rather than appended, so rows from the cache are
					// superseded.
					myFriendsList.clear();
					myFriendsList.addAll(userList);
					myFriendsListAdapter.notifyDataSetChanged();
					new Thread() {
						@Override
						public void run() {
							// The owner id is set on the response, then it is written to the cache
							// off the UI thread.
							users.userID = EPhoneApp.uid;
							myFriendsDatabaseImpl.cacheMyFriends(users);
						}
					}.start();
				} else {
					Toast.makeText(this, "获取好友列表失败", Toast.LENGTH_SHORT).show();
				}
			} else if(result.requestType == 1009) {
				DelFriendJSONResponse rsp = (DelFriendJSONResponse) result.obj;
				if(rsp != null && rsp.isSuccess()) {
					// Looks up the row position recorded for this messageId in onDelFriendClick.
					final User user = myFriendsList.get(delFriList.get(messageId));
					// The row is marked deleted instead of being removed, so positions stored for
					// other pending deletes stay valid.
					user.isDeled = true;
					user.isDeling = false;
					myFriendsListAdapter.notifyDataSetChanged();
					new Thread() {
						@Override
						public void run() {
							user.userID = EPhoneApp.uid;
							myFriendsDatabaseImpl.removeFriend(user);
						}
					}.start();
					Toast.makeText(this, "删除好友成功", Toast.LENGTH_SHORT).show();
				} else {
					// On failure the row only leaves its deleting state.
					User user = myFriendsList.get(delFriList.get(messageId));
					user.isDeling = false;
					myFriendsListAdapter.notifyDataSetChanged();
					Toast.makeText(this, "删除好友失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onDelFriendClick(int position) {
		if (myFriendsList != null && position < myFriendsList.size()) {
			User user = myFriendsList.get(position);
			// delFriend returns the messageId that the 1009 callback will carry, which links the
			// result back to this position.
			int messageId= mServiceAdapter.delFriend(EPhoneApp.uid, user.id);
			delFriList.put(messageId, position);
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1014 returns a user with an edited remark and the row position it came
		// from.
		if (resultCode == RESULT_OK && requestCode == 1014) {
			Bundle bundle = data.getExtras();
			User u = (User) bundle.getSerializable("com.quavivio.ephone.CLICKED_USER");
			// -1 means no position was sent, and nothing is updated.
			int position = bundle.getInt("POSITION", -1);
			if (position != -1) {
				myFriendsList.get(position).friendRemark = u.friendRemark;
				myFriendsListAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
