/*
 * Shows the signed-in user's friends as pages of grid cells in a ViewPager, with online friends
 * first, and lets the user open a friend's page or delete a friend. The friend list comes from the
 * launching intent, or from the bound service when the intent has none. Pages are built only after
 * the first layout pass, because each cell's height comes from the pager's measured height. Page
 * views, per-page lists and grid adapters sit in three lists with the same page index.
 * mCurrentPage picks the page that clicks and deletions work on. The list is handed back to the
 * caller as the activity result.
 */
package com.quavivio.ephone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.UserFriendsListAdapter;
import com.quavivio.ephone.parse.DelFriendJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.PageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserFriendsActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback,
		ViewPager.OnPageChangeListener, UserFriendsListAdapter.OnUserFriendsDelListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private Handler mHandler = new Handler();
	private ServiceAdapter mServiceAdapter;
	/**
	 * Task ids returned by the service; callback() matches replies against them and then sets them
	 * to -1 so a late reply matches nothing.
	 */
	private int userFriendsTaskId;
	private int deleteFriendTaskId;
	private ProgressBar mProgressBar;
	private ViewPager mViewPager;
	private PageIndicator mPageIndicator;
	private Button mBackBtn;
	private ArrayList<User> mUserFriendsTotalList;
	private List<List<User>> mUserFriendsList;
	private List<View> mPageViewList;
	private List<UserFriendsListAdapter> mAdapterList;
	private int mItemHeight = 0;
	private int mRowNum = 0;
	private int mPageSize = 0; // 每页的条目数
	private int mPageNum = 0; // 页数
	private int mCurrentPage = 0;
	/**
	 * Index within the current page's list of the friend being deleted; -1 when no delete is
	 * pending.
	 */
	private int mCurrentDelPosition = -1;
	private ProgressDialog mProgressDialog;
	private UserFriendsPagerAdapter mUserFriendsPagerAdapter;
	/**
	 * True while the grids show delete controls; a long press turns it on and the first back press
	 * turns it off.
	 */
	private boolean isDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_friends);
		// Screens of 4.0 or more get 16 friends per page, smaller ones 12; with 4 per row that
		// gives 4 or 3 rows.
		double size = UiCommon.INSTANCE.getScreenPhysicalSize(this);
		if (size >= 4.0) {
			mPageSize = 16;
		} else {
			mPageSize = 12;
		}
		mRowNum = mPageSize / 4;
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		initLayout();
	}

	private void initLayout() {
		mUserFriendsTotalList = new ArrayList<User>();
		mUserFriendsList = new ArrayList<List<User>>();
		mPageViewList = new ArrayList<View>();
		mAdapterList = new ArrayList<UserFriendsListAdapter>();
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mProgressBar = (ProgressBar) findViewById(R.id.loadingProgress);
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		mPageIndicator = (PageIndicator) findViewById(R.id.mPageIndicator);

		mBackBtn.setOnClickListener(this);
		ViewTreeObserver vto = mViewPager.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs once, since the listener removes itself; the pager adapter is created here
				// so that no page is built before mItemHeight is known.
				if (mItemHeight == 0) {
					// Pager height less a 45 dip gap between each pair of rows, split over the
					// rows; e.g. with 4 rows on an 800 px pager, if 135 dip is 270 px then each
					// item is (800 - 270) / 4 = 132 px.
					mItemHeight = (mViewPager.getHeight() - (int) UiCommon.INSTANCE.convertDip2Pixel((mRowNum - 1) * 45))
							/ mRowNum;
					mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mUserFriendsPagerAdapter = new UserFriendsPagerAdapter();
					mViewPager.setAdapter(mUserFriendsPagerAdapter);
					mViewPager.setOnPageChangeListener(UserFriendsActivity.this);
					mUserFriendsTotalList = (ArrayList<User>) getIntent().getSerializableExtra(
							"com.quavivio.ephone.FRIENDS_LIST");
					if (mUserFriendsTotalList != null && mUserFriendsTotalList.size() > 0) {
						mProgressBar.setVisibility(View.GONE);
						initData();
					} else {
						// With no list in the intent, the service is asked after 500 ms; if the
						// service is not ready or no uid is set by then, no request is made.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								getUserFriendsList();
							}
						}, 500);
					}
				}
			}
		});
	}

	private void initData() {
		Collections.sort(mUserFriendsTotalList, comparator); // 按在线排序
		int size = mUserFriendsTotalList.size();
		// Ceiling division; e.g. 17 friends at 16 per page gives 2 pages, and 16 friends gives 1.
		mPageNum = (size % mPageSize == 0) ? (size / mPageSize) : (size / mPageSize) + 1;
		mUserFriendsPagerAdapter.notifyDataSetChanged();
		// The page indicator is only wired up when there is more than one page.
		if (mPageNum > 1) {
			mPageIndicator.setViewPager(mViewPager);
			mPageIndicator.generatePageIndicator(0);
		}
	}

	/**
	 * Puts online friends before offline ones and treats all others as equal; Collections.sort is
	 * stable, so order within each group is kept.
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

	private void getUserFriendsList() {
		if (mServiceAdapter.isServiceReady() && EPhoneApp.uid != null) {
			// The id is kept so that callback() can tell this reply apart from a delete reply.
			userFriendsTaskId = mServiceAdapter.getMyFriends();
		}
	}

	/**
	 * Shows a confirmation dialog; the left button sends the delete request and the right one
	 * cancels. The result arrives later in callback().
	 */
	private void deleteFriend(final String friendID) {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		final View textEntryView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
		TextView erroTip = (TextView) textEntryView.findViewById(R.id.dialog_content);
		erroTip.setText("您确认要删除好友吗？");
		dialog.setContentView(textEntryView);
		View leftBtn = dialog.findViewById(R.id.dialog_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mServiceAdapter.isServiceReady() && EPhoneApp.uid != null) {
					// Non-cancelable progress dialog, dismissed in callback() when the delete
					// reply arrives.
					mProgressDialog = ProgressDialog.show(UserFriendsActivity.this, "", "删除好友中...", true, false);
					deleteFriendTaskId = mServiceAdapter.delFriend(EPhoneApp.uid, friendID);
				}
				dialog.dismiss();
			}
		});
		View rightBtn = dialog.findViewById(R.id.dialog_right_button);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the pending position so a cancelled delete leaves nothing behind.
				mCurrentDelPosition = -1;
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void serviceReady() {

	}

	@Override
	public void callback(int messageId, Result result) {
		if (messageId == userFriendsTaskId) {
			userFriendsTaskId = -1;
			mProgressBar.setVisibility(View.GONE);
			if (result.obj != null) {
				// Replaces the list and shares it with EPhoneApp before counting pages.
				mUserFriendsTotalList = (ArrayList<User>) result.obj;
				EPhoneApp.updateFriendList(mUserFriendsTotalList);
				initData();
			} else {
				Toast.makeText(this, "获取好友列表失败", Toast.LENGTH_SHORT).show();
			}
		} else if (messageId == deleteFriendTaskId) {
			deleteFriendTaskId = -1;
			mProgressDialog.dismiss();
			if (result.obj != null) {
				DelFriendJSONResponse resp = (DelFriendJSONResponse) result.obj;
				if (resp != null && resp.isSuccess()) {
					// The friend at the page position is removed from the full list. This relies
					// on mCurrentPage still being the page where the delete started.
					User delUser = mUserFriendsList.get(mCurrentPage).get(mCurrentDelPosition);
					mUserFriendsTotalList.remove(delUser);
					List<User> currentList = mUserFriendsList.get(mCurrentPage);
					UserFriendsListAdapter currentAdapter = mAdapterList.get(mCurrentPage);
					if (currentList != null && currentList.size() != 0) {
						currentList.remove(mCurrentDelPosition);
						if (currentAdapter != null) {
							currentAdapter.notifyDataSetChanged();
						}
					}
					// The app-wide friend list is updated by the uid in the reply, not by the page
					// position.
					EPhoneApp.removeFromFriendList(resp.getUser().uid);
					Toast.makeText(this, "删除好友成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "删除好友失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "删除好友失败", Toast.LENGTH_SHORT).show();
			}
			mCurrentDelPosition = -1;
		}
	}

	/**
	 * Removes only the first user whose uid matches; the break matters because removal shifts
	 * later indexes.
	 */
	private void deleteUser(List<User> userList, String uid) {
		int size = userList.size();
		for (int i = 0; i < size; i++) {
			User user = userList.get(i);
			if (user.uid != null && user.uid.equals(uid)) {
				userList.remove(i);
				break;
			}
		}
	}

	private List<User> getPageList(int currentPage) {
		int fromIndex = currentPage * mPageSize;
		int toIndex;
		// The last page takes everything left; e.g. 20 friends at 16 per page gives page 1 the
		// range 16 to 20, i.e. 4 friends.
		if (currentPage + 1 == mPageNum) {
			toIndex = mUserFriendsTotalList.size();
		} else {
			toIndex = Math.min(fromIndex + mPageSize, mUserFriendsTotalList.size());
		}
		// Builds a new list, so later changes to the full list do not reach this page.
		ArrayList<User> userList = new ArrayList<User>();
		for (int i = fromIndex; i < toIndex; i++) {
			userList.add(mUserFriendsTotalList.get(i));
		}
		return userList;
	}

	@Override
	public void onUserFriendsDeleted(int position) {
		mCurrentDelPosition = position;
		List<User> currentList = mUserFriendsList.get(mCurrentPage);
		if (currentList != null && currentList.size() > 0) {
			User user = currentList.get(mCurrentDelPosition);
			deleteFriend(user.uid);
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mUserFriendsTotalList != null) {
			mUserFriendsTotalList.clear();
		}
		if (mUserFriendsList != null) {
			mUserFriendsList.clear();
		}
		if (mPageViewList != null) {
			mPageViewList.clear();
		}
		if (mAdapterList != null) {
			mAdapterList.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back button returns the possibly edited friend list with result code 4096.
		if (id == mBackBtn.getId()) {
			Intent intent = new Intent();
			intent.putExtra("com.quavivio.ephone.FRIENDS_LIST", mUserFriendsTotalList);
			setResult(4096, intent);
			finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Tracked so that item clicks and deletions read the list of the visible page.
		mCurrentPage = position;
		mPageIndicator.generatePageIndicator(position);
	}

	private class UserFriendsPagerAdapter extends PagerAdapter {
		private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		@Override
		public int getCount() {
			// Stays 0 until initData sets mPageNum, so the pager shows no pages until data is
			// ready.
			return mPageNum;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// A page built once is reused from mPageViewList; destroyItem only detaches it from
			// the container.
			if (mPageViewList != null && mPageViewList.size() > position) {
				view = mPageViewList.get(position);
			} else {
				view = getLayoutInflater().inflate(R.layout.user_friends_page, null);
				// Each new page is inserted at its own index in all three lists, which keeps them
				// aligned by page.
				mPageViewList.add(position, view);
				GridView gridview = (GridView) view.findViewById(R.id.mUserFriendsGridView);
				gridview.setOnItemLongClickListener(UserFriendsActivity.this);
				gridview.setOnItemClickListener(UserFriendsActivity.this);
				List<User> currentList = getPageList(position);
				mUserFriendsList.add(position, currentList);
				UserFriendsListAdapter mUserFriendsListAdapter = new UserFriendsListAdapter(UserFriendsActivity.this, currentList,
						UserFriendsActivity.this, mItemHeight);
				mAdapterList.add(position, mUserFriendsListAdapter);
				gridview.setAdapter(mUserFriendsListAdapter);
			}

			if (view != null) {
				container.addView(view, lp);
			}

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Switches every page built so far into delete mode.
		isDelete = true;
		int size = mAdapterList.size();
		for (int i = 0; i < size; i++) {
			UserFriendsListAdapter adapter = mAdapterList.get(i);
			if (adapter != null) {
				adapter.setDelete(isDelete);
				adapter.notifyDataSetChanged();
			}
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is looked up in the current page's list, since grids only hold
		// their own page.
		List<User> currentList = mUserFriendsList.get(mCurrentPage);
		if (currentList != null && currentList.size() > 0) {
			User user = currentList.get(position);
			Intent intent = new Intent(this, UserTwitterActivity.class);
			// Converts the parse User to the bean User that the next screen receives.
			intent.putExtra("com.quavivio.ephone.USER_TWITTER", User.toBeanUser(user));
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with code 1001 is passed on to the caller with the clicked user and the friend
		// list, under result code 4097.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			Intent intent = new Intent();
			intent.putExtra("com.quavivio.ephone.CLICKED_USER",
					(User) data.getSerializableExtra("com.quavivio.ephone.CLICKED_USER"));
			intent.putExtra("com.quavivio.ephone.FRIENDS_LIST", mUserFriendsTotalList);
			setResult(4097, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The first back press in delete mode only leaves delete mode; otherwise the list is
		// returned as with the back button.
		if (isDelete) {
			isDelete = false;
			int size = mAdapterList.size();
			for (int i = 0; i < size; i++) {
				UserFriendsListAdapter adapter = mAdapterList.get(i);
				if (adapter != null) {
					adapter.setDelete(isDelete);
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("com.quavivio.ephone.FRIENDS_LIST", mUserFriendsTotalList);
			setResult(4096, intent);
			finish();
			super.onBackPressed();
		}
	}
}
