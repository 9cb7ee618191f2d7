/*
 * Searches users by account or nickname through the bound service and lets the user send friend
 * requests from the result rows. Each add request is keyed by its message id joined with a search
 * counter, so callback can map a reply back to the row that sent it. Replies to requests from an
 * earlier search find no entry. A successful add marks the row as added and stores the friend in
 * the local friends database.
 */
package com.quavivio.ephone;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.AddUserListAdapter;
import com.quavivio.ephone.db.MyFriendsDatabaseImpl;
import com.quavivio.ephone.parse.AddFriendJSONResponse;
import com.quavivio.ephone.parse.NearbyUserJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.SearchBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchUserActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, AddUserListAdapter.OnAddFriendClickListener {
	private SearchBar searchBar;
	private LinearLayout backBtn;
	private ListView searchUserListView;
	private List<User> searchUserList;
	private AddUserListAdapter searchUserListAdapter;
	private ServiceAdapter mServiceAdapter;
	private MyFriendsDatabaseImpl myFriendsDatabaseImpl;
	/**
	 * Maps "messageId=searchNumber" to the row position; message 7 sent during search 3 is stored
	 * under "7=3".
	 */
	private HashMap<String, Integer> curAddFriList;
	/**
	 * Incremented on each accepted search; it starts at 0, so the first search is 1.
	 */
	private int currentSearchNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_user);
		mServiceAdapter = new ServiceAdapter(this, this);
		myFriendsDatabaseImpl = new MyFriendsDatabaseImpl(this);
		addBtnEvent();
		mServiceAdapter.doBindService();
	}

	private void addBtnEvent() {
		backBtn = (LinearLayout) findViewById(R.id.backBtn);
		searchBar = (SearchBar) findViewById(R.id.searchBar);
		searchBar.getInputEditText().setHint("输入好友帐号或昵称");
		backBtn.setOnClickListener(this);
		searchBar.setSearchbarEventListener(new SearchBar.SearchbarEventListener() {
			@Override
			public void onIMESearchClick() {
				String keyword = searchBar.getInputEditText().getText().toString();
				search(keyword);
			}

			@Override
			public void onInputClear() {
			}
		});
		searchUserListView = (ListView) findViewById(R.id.searchUserListView);
		searchUserListView.setFadingEdgeLength(0);
		searchUserListView.setCacheColorHint(0);
		searchUserListView.setSelector(new ColorDrawable(0));
		searchUserListView.setDividerHeight(0);

		searchUserList = new ArrayList<User>();
		searchUserListAdapter = new AddUserListAdapter(this, searchUserList, this);
		searchUserListView.setAdapter(searchUserListAdapter);
		curAddFriList = new HashMap<String, Integer>();
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			// When the failed request is an add still tracked for the current search, that row's
			// adding flag is reset. The network toast is shown for any request type.
			if (result.arg2 == -1) {
				if (result.requestType == 1008 && curAddFriList.containsKey(messageId + "=" + currentSearchNum)) {
					searchUserList.get(curAddFriList.get(messageId + "=" + currentSearchNum)).isAdding = false;
					searchUserListAdapter.notifyDataSetChanged();
				}
				Toast.makeText(SearchUserActivity.this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				if (result.requestType == 1010) {
					// The results are replaced by the new list, or left empty when the response
					// has none.
					searchUserList.clear();
					List<User> userList = ((NearbyUserJSONResponse) result.obj).getNearbyUsers();
					if (userList != null) {
						searchUserList.addAll(userList);
					}
					searchUserListAdapter.notifyDataSetChanged();
					if (userList != null) {
						Toast.makeText(SearchUserActivity.this, "找到" + userList.size() + "个匹配结果！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SearchUserActivity.this, "没有找到任何匹配的结果！", Toast.LENGTH_SHORT).show();
					}
				} else if (result.requestType == 1008) {
					AddFriendJSONResponse resp = (AddFriendJSONResponse) result.obj;
					if (resp != null && resp.isSuccess()) {
						try {
							// When this key has no entry, get returns null and unboxing it throws.
							// The catch then skips the row update.
							int position = curAddFriList.get(messageId + "=" + currentSearchNum);
							User u = searchUserList.get(position);
							u.isAdded = true;
							u.isAdding = false;
							searchUserListAdapter.notifyDataSetChanged();
							// The user is converted to the bean type, tied to the current uid and
							// marked follow_me before being saved locally.
							com.quavivio.ephone.bean.User bU = UiCommon.INSTANCE.convertPUser2BUser(u);
							bU.userID = EPhoneApp.uid;
							bU.follow_me = true;
							myFriendsDatabaseImpl.addFriend(bU);
							Toast.makeText(SearchUserActivity.this, "添加好友成功!", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							int position = curAddFriList.get(messageId + "=" + currentSearchNum);
							User u = searchUserList.get(position);
							u.isAdding = false;
							searchUserListAdapter.notifyDataSetChanged();
							Toast.makeText(SearchUserActivity.this, "添加好友失败!", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void serviceReady() {

	}

	private void search(String keyword) {
		if (CommonUtil.isEmptyString(keyword)) {
			Toast.makeText(this, "请输入要查找的用户", Toast.LENGTH_SHORT).show();
		} else {
			// Nothing happens until the service is ready and a uid is set. Clearing the map and
			// bumping the counter leaves earlier add requests unmatched.
			if (mServiceAdapter.isServiceReady() && EPhoneApp.uid != null) {
				curAddFriList.clear();
				currentSearchNum++;
				Toast.makeText(this, "正在查询…", Toast.LENGTH_SHORT).show();
				mServiceAdapter.searchUsers("all", keyword, 0, 10);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}

	@Override
	public void onAddFriendClick(int position) {
		// Positions outside the current list are ignored.
		if (position < searchUserList.size()) {
			User u = searchUserList.get(position);
			int messageId = mServiceAdapter.addFriend(EPhoneApp.me.uid, u.uid, "0");
			// The returned message id is recorded so callback can find this row again.
			curAddFriList.put(messageId + "=" + currentSearchNum, position);
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
}
