/*
 * Shows the signed-in user's comments as a paged list, and opening a row starts
 * NearbyPhotoActivity for that comment's pid. Comments cached in the local database are shown
 * first. The first page of 15 is then requested through ServiceAdapter once the bound service
 * reports ready. Results come back through callback under request type 1031: the first non-empty
 * page replaces the list and is written to the cache, and later pages are appended. Scrolling to
 * the end while the list is moving asks for a further page keyed on the last comment's post time.
 * mIsLoadingMore and the footer view track whether such a request is in progress.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.parse.Comment;
import com.quavivio.ephone.parse.CommentsShowJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.DatabaseHelper;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.HeadImageView;

import java.util.ArrayList;
import java.util.List;

public class MyCommentListContent extends ListFragment implements ServiceAdapter.ServiceAdapterCallback {

	private final static String TAG = "MyCommentListContent";
	/**
	 * Backing list read directly by CommentListAdapter. It is filled from the cache in onCreate,
	 * replaced by the first network page, extended by later pages and cleared in onDestroy.
	 */
	private ArrayList<Comment> mComments = new ArrayList<Comment>();

	private CommentListAdapter mCommentListAdapter;
	private ServiceAdapter mServiceAdapter;
	public View footerView;

	/**
	 * Latest scroll state. onScroll only loads more when this is not idle, so a short list that
	 * already fits on screen does not request pages during layout.
	 */
	private int mCurrentScrollState;
	/**
	 * Set when a page request is sent and cleared when a 1031 result or a network error arrives,
	 * so repeated onScroll calls near the end send only one request.
	 */
	private boolean mIsLoadingMore;
	/**
	 * While true, the next non-empty 1031 result replaces mComments instead of being appended;
	 * setFirstLoad re-arms this.
	 */
	private boolean firstLoad = true;

	public void setFirstLoad() {
		this.firstLoad = true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions at or past the comment count belong to the load-more footer, so clicks there
		// do nothing.
		if (position >= mComments.size()) {
			return;
		}
		Intent intent = new Intent(getActivity().getApplicationContext(), NearbyPhotoActivity.class);
		intent.putExtra("com.quavivio.ephone.CLICKED_MICROBLOG_ID", mComments.get(position).getPid());
		startActivity(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		// doBindService leads to serviceReady, which sends the first page request.
		mServiceAdapter = new ServiceAdapter(getActivity(), this);
		mServiceAdapter.doBindService();
		// 缓存里不管有没有都先加载.
		if (EPhoneApp.uid != null) {
			DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(getActivity());
			List<Comment> comments = helper.queryComments(EPhoneApp.uid);
			helper.close();
			if (comments != null) {
				mComments.addAll(comments);
			}
		}
		// The adapter is created here but attached in onActivityCreated, after the footer has been
		// added.
		mCommentListAdapter = new CommentListAdapter(getActivity());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		return inflater.inflate(R.layout.message_container, container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated()");

		mServiceAdapter.doBindService();
		// The footer stays hidden until a load-more request starts. It is added before setAdapter,
		// which older ListView versions require.
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
		footerView.setVisibility(View.GONE);
		getListView().addFooterView(footerView);
		getListView().setEmptyView(getView().findViewById(R.id.emptyCmt));
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// totalItemCount includes the footer row. For example, with 12 comments plus the
				// footer, first visible 5 and 8 visible gives 13 >= 13, so loading is triggered.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {

					// Without a last comment there is no post time to page from.
					if (mComments == null || mComments.size() <= 0)
						return;

					mIsLoadingMore = true;
					footerView.setVisibility(View.VISIBLE);
					// The cursor is the last comment's post time plus one; for a last time of 1000
					// the request uses 1001.
					long pageTime = mComments.get((mComments.size() - 1)).getPostTime().getTime() + 1;
					// Arguments 1 and pageTime mark a follow-up page, unlike the 0, 0 first
					// request in serviceReady; 15 is the page size.
					mServiceAdapter.getMyComments(EPhoneApp.uid, 1, pageTime, 15);

				}
			}
		});
		getListView().setAdapter(mCommentListAdapter);
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result == null) {
			return;
		} else if (result.arg2 == -1) {
			Toast.makeText(getActivity(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
			if (result.requestType == 1031) {
				footerView.setVisibility(View.GONE);
				mIsLoadingMore = false;
			}
			return;
		}
		switch (result.requestType) {
		case 1031:
			// Loading state is reset before the content checks, so an empty or null response still
			// allows further scrolling.
			footerView.setVisibility(View.GONE);
			mIsLoadingMore = false;
			if (result.obj == null) {
				return;
			}
			CommentsShowJSONResponse rsp = (CommentsShowJSONResponse) result.obj;
			final ArrayList<Comment> commentList = rsp.getComments();
			// An empty page leaves the list unchanged and keeps firstLoad as it was.
			if (commentList != null && commentList.size() > 0) {
				if (firstLoad) {
					firstLoad = false;
					if (EPhoneApp.uid != null) {
						DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(getActivity());
						// Only the first page is written to the database cache for this user.
						helper.cacheComments(EPhoneApp.uid, commentList);
						helper.close();
					}
					// 删除全部旧数据。
					mComments.clear();
				}
				mComments.addAll(commentList);
				mCommentListAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public void serviceReady() {
		Log.d(TAG, "serviceReady()");
		// serviceReady may be called before the adapter reports the service usable; the guard
		// avoids calls on an unready service.
		if (mServiceAdapter != null && mServiceAdapter.isServiceReady()) {
			mServiceAdapter.cancelUnreadCommentMessage();
			// First-page request: 0 and 0 mean no paging cursor, and the page size is 15.
			mServiceAdapter.getMyComments(EPhoneApp.uid, 0, 0, 15);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mComments != null) {
			mComments.clear();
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

	public class CommentListAdapter extends BaseAdapter {

		private Context context;

		public CommentListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The count covers comments only; the footer is added by ListView itself.
			return mComments == null ? 0 : mComments.size();
		}

		@Override
		public Comment getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; comments carry no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Comment comment = mComments.get(position);
			CommentViewHolder vh;
			// A recycled row reuses the views found on first inflation, which are kept in its tag.
			if (convertView == null) {
				vh = new CommentViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
				vh.postTime = (TextView) convertView.findViewById(R.id.postTime);
				vh.city = (TextView) convertView.findViewById(R.id.city);
				vh.head = (HeadImageView) convertView.findViewById(R.id.head);
				vh.comment = (TextView) convertView.findViewById(R.id.comment);
				vh.source = (TextView) convertView.findViewById(R.id.source);
				vh.type = (ImageView) convertView.findViewById(R.id.type);
				convertView.setTag(vh);
			} else {
				vh = (CommentViewHolder) convertView.getTag();
			}
			vh.city.setText(comment.getCity());
			// Post time is shown relative to now through UiCommon.
			vh.postTime.setText(UiCommon.INSTANCE.getRelativeTime(comment.getPostTime().getTime()));
			vh.source.setText("来自:" + comment.getSource());
			vh.comment.setText(SmileyParser.getInstance().addTencentSmileySpans(comment.getUser().userName + " : " + comment.getContent()));

			// On a cache hit the head image is set directly. Otherwise a placeholder shows while
			// HeadImageView loads the 80x80 URL into the same cache.
			Bitmap b = EPhoneApp.imageCache1.getBitmapFromCache(User.getHeadURL(comment.getUser().userPic, "80x80"));
			if (b != null) {
				vh.head.setImageBitmap(b);
			} else {
				vh.head.setLoadingBitmap(R.drawable.explore_photo_placeholder);
				vh.head.setImageCache(EPhoneApp.imageCache1);
				vh.head.loadImage(User.getHeadURL(comment.getUser().userPic, "80x80"));
			}
			return convertView;
		}

		private class CommentViewHolder {
			public TextView postTime, city, comment, source;
			public ImageView type;
			public HeadImageView head;
		}
	}
}
