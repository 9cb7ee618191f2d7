/*
 * Lets the user pick people from a list and returns them as a string of "@account " mentions. With
 * a QID extra other than "0" the list holds a group's members fetched from the service. Otherwise
 * it holds the user's friends, shown first from the local database by InitMyFriendsTask, then
 * refreshed from the service, whose reply is cached back. Each load sorts by userName, drops the
 * signed-in user, stores the result in members and fills WeiQunMemberAdapter. Selection is kept in
 * checkboxStatus as row positions of the adapter's current list, so the search handlers clear it
 * whenever they replace that list, and setResult turns the positions into accounts.
 */
package com.quavivio.ephone;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.UserList;
import com.quavivio.ephone.db.MyFriendsDatabaseImpl;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.widget.HeadImageView;
import com.quavivio.ephone.widget.SearchBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WeiqunMemberActivity extends ExActivity implements
		ServiceAdapter.ServiceAdapterCallback {
	private ServiceAdapter mServiceAdapter;
	private WeiQunMemberAdapter adapter;
	private Button backBtn;
	private Button submitBtn;
	/**
	 * Full filtered list that search and input-clear rebuild the adapter from; it stays null until
	 * the first load arrives, which the search handler checks.
	 */
	private List<User> members;
	private String qid;
	private MyFriendsDatabaseImpl myFriendsDatabaseImpl;
	/**
	 * Positions of checked rows within the adapter's current list, kept in the order they were
	 * checked; that order becomes the order of the mentions.
	 */
	private ArrayList<Integer> checkboxStatus;
	private ListView listView;
	private SearchBar searchBar;

	/**
	 * Orders users by userName with String.compareTo, which compares UTF-16 code units, so "Zoe"
	 * sorts before "amy".
	 */
	private Comparator<User> comparator = new Comparator<User>() {

		@Override
		public int compare(User lhs, User rhs) {
			return lhs.userName.compareTo(rhs.userName);
		}
	};
	/**
	 * Never changed here, so the member request always passes 0, with 500 as the next argument.
	 */
	private int start = 0;

	/**
	 * Returns, in their original order, the users whose userName, account, id or friendRemark
	 * contains input, ignoring case; null fields are skipped. Both sides are lowercased with
	 * Locale.CHINESE, so "LI" matches userName "xiaoli". input must be non-null, and the caller
	 * rejects empty text.
	 */
	private List<User> search(String input, List<User> members) {
		List<User> searchResult = new ArrayList<User>();

		for (User friend : members) {
			if ((friend.userName != null && friend.userName.toLowerCase(
					Locale.CHINESE).contains(input.toLowerCase(Locale.CHINESE)))
					|| (friend.account != null && friend.account.toLowerCase(
							Locale.CHINESE).contains(
							input.toLowerCase(Locale.CHINESE)))
					|| (friend.id != null && friend.id.toLowerCase(
							Locale.CHINESE).contains(
							input.toLowerCase(Locale.CHINESE)))
					|| (friend.friendRemark != null && friend.friendRemark
							.toLowerCase(Locale.CHINESE).contains(
									input.toLowerCase(Locale.CHINESE)))) {
				searchResult.add(friend);
			}
		}

		return searchResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weiqun_members);

		adapter = new WeiQunMemberAdapter(this);

		// The database is opened only when QID is missing or passes this "0" check, which is the
		// friends mode whose paths read and write the local cache.
		qid = getIntent().getStringExtra("QID");
		if (qid == null || "0".endsWith(qid)) {
			myFriendsDatabaseImpl = new MyFriendsDatabaseImpl(this);
		}
		initLayout();
		listView.setAdapter(adapter);

		checkboxStatus = new ArrayList<Integer>();
		mServiceAdapter = new ServiceAdapter(this, this);
		// Loading does not start here; it starts in serviceReady once the adapter reports the
		// service ready.
		mServiceAdapter.doBindService();
	}

	private void initLayout() {
		backBtn = (Button) findViewById(R.id.back_button);
		submitBtn = (Button) findViewById(R.id.sendBtn);

		searchBar = (SearchBar) this.findViewById(R.id.searchBar);
		searchBar.getInputEditText().setHint("输入帐号或昵称");
		searchBar.setSearchbarEventListener(new SearchBar.SearchbarEventListener() {

			@Override
			public void onInputClear() {
				// Restores the full list and drops the selection, because the stored positions
				// referred to the filtered list.
				adapter.getMembers().clear();
				checkboxStatus.clear();
				adapter.addMembers(members);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onIMESearchClick() {
				String text = searchBar.getInputEditText().getText().toString();
				// Empty text or data not yet loaded leaves the current list and selection
				// untouched.
				if (CommonUtil.isEmptyString(text) || members == null)
					return;
				List<User> result = search(text, members);
				adapter.getMembers().clear();
				checkboxStatus.clear();
				adapter.addMembers(result);

				adapter.notifyDataSetChanged();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag is the ViewHolder set in getView, so the checkbox toggles at once, while
				// checkboxStatus remains the record that getView reapplies to recycled rows.
				final WeiQunMemberAdapter.ViewHolder holder = (WeiQunMemberAdapter.ViewHolder) view.getTag();
				if (checkboxStatus.contains(position)) {
					// The cast selects List.remove(Object); remove(int) would instead delete the
					// entry at that index.
					checkboxStatus.remove((Integer) position);
					holder.checkBox.setChecked(false);
				} else {
					checkboxStatus.add(position);
					holder.checkBox.setChecked(true);
				}
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result == null) {
			return;
		}
		try {
			// An arg2 of -1 marks a failed request and only shows a network-error toast.
			if (result.arg2 == -1) {
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				switch (result.requestType) {
				// Request type 1039 sorts the users, drops the signed-in user's id and replaces
				// the list. It then caches the whole reply, signed-in user included, under
				// EPhoneApp.uid on a plain thread so the database write stays off the UI thread.
				case 1039:
					if (result.obj != null) {
						UserList list = (UserList) result.obj;
						ArrayList<User> result2 = list.userList;
						Collections.sort(result2, comparator);
						List<User> temp = new ArrayList<User>();
						for (User user : result2) {
							if (!user.id.equals(EPhoneApp.uid))
								temp.add(user);
						}
						members = temp;
						adapter.getMembers().clear();
						adapter.addMembers(temp);
						adapter.notifyDataSetChanged();
						new Thread() {
							public void run() {
								list.userID = EPhoneApp.uid;
								myFriendsDatabaseImpl.cacheMyFriends(list);
							};
						}.start();
					} else {
						Toast.makeText(this, "获取好友列表失败", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				// Request type 1055 follows the same steps without caching. A null userList shows
				// a failure toast, while a null obj is ignored silently.
				case 1055:
					if (result.obj != null) {
						UserList list = (UserList) result.obj;
						ArrayList<User> result2 = list.userList;
						if (result2 != null) {
							Collections.sort(result2, comparator);
							List<User> temp = new ArrayList<User>();
							for (User user : result2) {
								if (!user.id.equals(EPhoneApp.uid))
									temp.add(user);
							}
							members = temp;
							adapter.getMembers().clear();
							adapter.addMembers(temp);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, "获取微群成员列表失败", Toast.LENGTH_SHORT)
									.show();
						}
					}
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void serviceReady() {
		// Group mode asks the service directly, while friends mode reads the cache first and
		// InitMyFriendsTask then asks the service. The toast shows in both modes.
		if (qid != null && !"0".equals(qid)) {
			mServiceAdapter.getWeiboQunMembers(qid, start, 500, "");
		} else
			new InitMyFriendsTask().execute((Void) null);
		Toast.makeText(this, "正在获取好友列表...", Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps its own list, separate from members, which the activity clears and refills; row
	 * positions in this list are what checkboxStatus stores.
	 */
	public class WeiQunMemberAdapter extends BaseAdapter {

		private List<User> list = new ArrayList<User>();
		private Context context;
		private LayoutInflater mLayoutInflater;
		private IMImageDownloader loader;

		public WeiQunMemberAdapter(Context context) {
			this.context = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public User getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			User user = list.get(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mLayoutInflater.inflate(
						R.layout.activity_weiqun_members_item, null);
				holder.nickName = (TextView) convertView
						.findViewById(R.id.text_nickname);
				holder.account = (TextView) convertView
						.findViewById(R.id.text_account);
				holder.head = (HeadImageView) convertView
						.findViewById(R.id.head);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}

			// Read back from the tag for both new and recycled rows.
			holder = (ViewHolder) convertView.getTag();

			// Rows are recycled, so the check state is set each time from checkboxStatus rather
			// than left over from the row's previous user.
			boolean flag = checkboxStatus.contains(position);
			holder.checkBox.setChecked(flag);

			// Shows remark(userName) when a remark exists, e.g. "Dad(wangwei)", and otherwise
			// userName alone.
			if (CommonUtil.isEmptyString(user.friendRemark))
				holder.nickName.setText(user.userName);
			else
				holder.nickName.setText(user.friendRemark + "("
						+ user.userName + ")");

			holder.account.setText(user.account);
			holder.head.setLoadingBitmap(R.drawable.explore_photo_placeholder);
			holder.head.setImageCache(EPhoneApp.imageCache1);
			// Loads an 80x80 head image through the shared image cache; the placeholder shows
			// until the image arrives.
			holder.head.loadImage(com.quavivio.ephone.parse.User.getHeadURL(user.uHead, "80x80"));

			return convertView;
		}

		public List<User> getMembers() {
			return list;
		}

		/**
		 * Appends and never replaces, so callers clear getMembers() first when they mean to
		 * replace; a null list is ignored.
		 */
		public void addMembers(List<User> list) {
			if (list != null)
				this.list.addAll(list);
		}

		public class ViewHolder {
			public TextView nickName;
			public TextView account;
			public HeadImageView head;
			public CheckBox checkBox;
		}
	}

	private void setResult() {
		Intent intent = new Intent();

		StringBuilder result = new StringBuilder();
		for (Integer key : checkboxStatus) {
			User item = adapter.getItem(key);
			result.append("@").append(item.account).append(" ");
		}

		intent.putExtra("SELECT", result.toString());
		this.setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Reads cached friends off the UI thread, shows them if there are any, then always asks the
	 * service for fresh friends so the service reply can replace them.
	 */
	private class InitMyFriendsTask extends AsyncTask<Void, Void, ArrayList<User>> {

		@Override
		protected ArrayList<User> doInBackground(Void... args) {
			return myFriendsDatabaseImpl.queryMyFriends(EPhoneApp.uid);
		}

		@Override
		protected void onPostExecute(ArrayList<User> result) {
			// An empty or null cache leaves the list empty but still falls through to the service
			// request.
			if (result != null && result.size() > 0) {
				Collections.sort(result, comparator);
				List<User> temp = new ArrayList<User>();
				for (User user : result) {
					if (!user.id.equals(EPhoneApp.uid))
						temp.add(user);
				}
				members = temp;
				adapter.addMembers(temp);
				adapter.notifyDataSetChanged();
			}

			mServiceAdapter.getUserFriends();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if onCreate got far enough to create the adapter.
		if (mServiceAdapter != null)
			mServiceAdapter.doUnbindService();
	}
}
