/*
 * Shows the logged-in user's messages in a paged list. Rows cached in the local database fill the
 * list at creation. Once the bound service is ready, a first server page replaces them, and
 * scrolling to the bottom asks for further pages. Every reply arrives through callback, which
 * appends to the shared messages list that the inner adapter reads directly. mIsLoadingMore and
 * the footer view keep scrolling from sending another page request while one is pending. firstLoad
 * makes the first non-empty server page replace the cached rows and overwrite the cache.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.parse.GetMessagesJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.parse.VerifyMessage;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.DatabaseHelper;
import com.quavivio.ephone.util.TimeUtil;
import com.quavivio.ephone.widget.HeadImageView;

import java.util.ArrayList;
import java.util.List;

public class MessageListContent extends ListFragment implements
		ServiceAdapter.ServiceAdapterCallback {
	private static final String TAG = "MessageListContent";
	private ServiceAdapter mServiceAdapter;
	/**
	 * Backing list read by MessageListAdapter, kept in the order received; the ctime of its last
	 * element is the paging cursor for the next scroll request.
	 */
	private ArrayList<VerifyMessage> messages = new ArrayList<VerifyMessage>();
	private MessageListAdapter mMessageListAdapter;
	/**
	 * Stays true until a reply with at least one message arrives, so an empty first reply leaves
	 * the cached rows in place.
	 */
	private boolean firstLoad = true;

	// 因为有可能会加载很多数据，所以需要分页显示，当上拉到ListView的底部时，加载后一页数据
	public View footerView;
	/**
	 * Set when a scroll sends a page request and cleared in callback on a 1026 reply or a network
	 * error; while set, further scrolls send nothing.
	 */
	private boolean mIsLoadingMore;
	/**
	 * Holds the last state from onScrollStateChanged; onScroll pages only when this is not idle,
	 * so onScroll calls made while the list is at rest do not start a load.
	 */
	private int mCurrentScrollState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		// Created here with this fragment as its callback target, but bound only in
		// onActivityCreated.
		mServiceAdapter = new ServiceAdapter(getActivity(), this);

		// 先查看本地有无消息数据，有的话显示到界面
		if (EPhoneApp.uid != null) {
			DatabaseHelper db = DatabaseHelper
					.getDatabaseHelper(getActivity());
			// Rows for the current uid show at once, before any network reply; the serviceReady
			// request later replaces them through the firstLoad path.
			List list = db.queryMessages(EPhoneApp.uid);
			db.close();
			if (list != null) {
				messages.addAll(list);
			}
		}

		mMessageListAdapter = new MessageListAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		return inflater.inflate(R.layout.message_container, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated()");
		mServiceAdapter.doBindService();

		footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.load_more_footer, null);
		// Stays hidden until a page request is sent; callback hides it again.
		footerView.setVisibility(View.GONE);

		// Added before setAdapter, because older ListView versions accept addFooterView only
		// before an adapter is set.
		getListView().addFooterView(footerView);
		getListView().setEmptyView(getView().findViewById(R.id.emptyMsg));
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True once the last visible row reaches the end: with first 5, 10 visible and 15
				// total, 5 + 10 >= 15. The total includes the footer row.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

				if (!mIsLoadingMore && loadMore
						&& mCurrentScrollState != SCROLL_STATE_IDLE) {
					if (messages != null && messages.size() > 0) {
						mIsLoadingMore = true;
						footerView.setVisibility(View.VISIBLE);

						// 下一页从当前最后一条消息的时间之后开始
						long pageTime = messages.get(messages.size() - 1)
								.getCtime().getTime() + 1l;
						mServiceAdapter.getMessages(EPhoneApp.uid, 1,
								pageTime, 15);
					}
				}
			}

		});

		getListView().setAdapter(mMessageListAdapter);
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			// arg2 of -1 is treated as a network error: the footer and paging flag are reset and a
			// toast is shown.
			if (result.arg2 == -1) {
				footerView.setVisibility(View.GONE);
				mIsLoadingMore = false;
				Toast.makeText(getActivity(),
						getString(R.string.error_network), Toast.LENGTH_SHORT)
						.show();
			} else {
				// Only the 1026 reply is handled; other request types fall through the switch
				// unchanged.
				switch (result.requestType) {
				case 1026:
					footerView.setVisibility(View.GONE);
					mIsLoadingMore = false;

					// A null obj or an empty list still leaves the loading state cleared above, so
					// the next scroll can retry.
					if (result.obj != null) {
						GetMessagesJSONResponse response = (GetMessagesJSONResponse) result.obj;
						ArrayList<VerifyMessage> list = response
								.getMessages();
						if (list != null && list.size() > 0) {
							if (firstLoad) {
								firstLoad = false;
								// 消息数据缓存本地
								if (EPhoneApp.uid != null) {
									DatabaseHelper db = DatabaseHelper
											.getDatabaseHelper(getActivity());
									db.cacheMessages(EPhoneApp.uid, list);
									db.close();
								}
								// Drops the rows loaded from the database in onCreate, so the
								// server page replaces them instead of following them.
								messages.clear();
							}

							messages.addAll(list);
							// Refreshes the list from the shared messages list that getView reads.
							mMessageListAdapter.notifyDataSetChanged();
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void serviceReady() {
		// Initial request once the service is bound, with a time of 1 and a page size of 15; its
		// reply takes the firstLoad path in callback.
		mServiceAdapter.getMessages(EPhoneApp.uid, 0, 1L, 15);

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		if (mServiceAdapter != null) {
			// Matches the doBindService call in onActivityCreated.
			mServiceAdapter.doUnbindService();
		}
		if (messages != null) {
			messages.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView()");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}

	// 消息列表的Adapter
	public class MessageListAdapter extends BaseAdapter {
		private Context context;

		public MessageListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is clickable or selectable; every position returns false.
			return false;
		}

		@Override
		public int getCount() {
			// The footer is added by the ListView, not counted here.
			return messages == null ? 0 : messages.size();
		}

		@Override
		public VerifyMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their child views in a MessageViewHolder tag, so findViewById
			// runs only when a new row is inflated.
			MessageViewHolder holder = null;
			VerifyMessage message = messages.get(position);
			if (convertView == null) {
				holder = new MessageViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.message_item_type1, null);

				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.postTime = (TextView) convertView
						.findViewById(R.id.postTime);
				holder.senderHead = (HeadImageView) convertView
						.findViewById(R.id.head);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);

				convertView.setTag(holder);
			} else {
				holder = (MessageViewHolder) convertView.getTag();
			}

			// Status 1 shows the state label, and any other value hides it; both branches are
			// needed because a recycled row may still show it.
			if (message.getStatus() == 1) {
				holder.state.setVisibility(View.VISIBLE);
			} else {
				holder.state.setVisibility(View.GONE);
			}
			holder.postTime.setText(TimeUtil.getStandardTime(
					message.getCtime(), "yyyy-MM-dd HH:mm:ss"));
			// The sender's name and the content are joined before smiley spans are added, so
			// smileys in either part are rendered.
			holder.content.setText(SmileyParser.getInstance()
					.addTencentSmileySpans(
							message.getSendUser().userName + " : "
									+ message.getContent()));

			// 异步加载用户头像
			Bitmap bitmap = EPhoneApp.imageCache1
					.getBitmapFromCache(User.getHeadURL(
							message.getSendUser().userPic, "80x80"));
			// The 80x80 head URL is looked up in the shared cache first; on a miss the view shows
			// a placeholder and loads the URL itself into that cache.
			if (bitmap != null) {
				holder.senderHead.setImageBitmap(bitmap);
			} else {
				holder.senderHead
						.setLoadingBitmap(R.drawable.explore_photo_placeholder);
				holder.senderHead.setImageCache(EPhoneApp.imageCache1);
				holder.senderHead.loadImage(User.getHeadURL(
						message.getSendUser().userPic, "80x80"));
			}
			return convertView;
		}

		/**
		 * Caches the four child views of one row layout.
		 */
		private class MessageViewHolder {
			public TextView postTime, state, content;
			public HeadImageView senderHead;
		}

	}
}
