/*
 * Shows one microblog post as a header (photo or text, food or trip details, author, distance,
 * likes) above a paged list of comments, and lets a signed-in user like the post and comment on
 * it. The post arrives either as a serialized Microblog in the launching intent or only as an id,
 * in which case it is fetched once the ServiceAdapter service is bound. All network requests go
 * through ServiceAdapter, and every answer returns through callback, switched on the result's
 * request type, which fills the header, appends a comment page, adds a posted comment or sizes the
 * photo. The comments list is shared by callback and the inner CommentListAdapter, and the post
 * time of the last loaded comment is the cursor for the next page. On leaving, the possibly
 * updated microblog and its click position go back to the caller.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.fragment.SendOptionFragment;
import com.quavivio.ephone.fragment.SmileyFragment;
import com.quavivio.ephone.parse.Comment;
import com.quavivio.ephone.parse.CommentsShowJSONResponse;
import com.quavivio.ephone.parse.Delicacy;
import com.quavivio.ephone.parse.GetMicroblogJSONResponse;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.parse.PostCommentJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.ImageUtil;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.HeadImageView;

import java.util.ArrayList;

/**
 * Serves as its own ServiceAdapter callback and smiley send listener; its onClick handles the back
 * button, photo, restaurant button and send-button ids.
 */
public class NearbyPhotoActivity extends ExFragmentActivity
		implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, SmileyFragment.OnSendClickListener {
	protected static final String TAG = "NearbyPhotoActivity";
	
	/**
	 * Null until it comes from the intent or from the fetch answered in callback; fillData, the
	 * listeners it wires and both send paths read it.
	 */
	private Microblog microblog;
	/**
	 * Caller's position for the clicked item, -1 when the extra is absent, returned unchanged by
	 * setResult.
	 */
	private int clickNum;
	/**
	 * Id-only launch path: when non-empty, serviceReady fetches the post and its first comments by
	 * this id, and paging falls back to it while microblog is null.
	 */
	private String tid;
	private ServiceAdapter mServiceAdapter;
	private ListView listView;
	/**
	 * Defaults to true; the comment bar and send fragment appear only when this stays true and
	 * EPhoneApp.uid is set.
	 */
	private boolean showCommentBar = true;
	private TextView description;
	private TextView imageLikeCount;
	private LinearLayout imageLikeCountBg;
	private TextView foodName;
	private TextView foodPrice;
	private TextView restaurantAddress;
	private TextView restaurantName;
	private Button restaurantPlace;
	private TextView textLikeCount;
	private LinearLayout textLikeCountBg;
	private TextView content;
	private HeadImageView ownerHead;
	private ImageView photoSrc;
	private IMImageDownloader imageloader;
	private Dialog dialog;
	private View shade;
	private View headerView;
	private View headerViewBottom;
	private View footerView;
	private Button backBtn;
	private View comment_bar;
	private EditText commentContent;
	private SendOptionFragment sendOptionFragment;
	private FragmentTransaction fragmentTransaction;
	private TextView ownerName;
	/**
	 * Backing list of the adapter; callback appends pages and newly posted comments, then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<Comment> comments;
	private CommentListAdapter mCommentListAdapter;
	private boolean mIsRefreshing;
	/**
	 * Set when a page request goes out and cleared when a comment page result arrives, so repeated
	 * onScroll calls near the end send no second request meanwhile.
	 */
	private boolean mIsLoadingMore;
	private int mCurrentScrollState;
	/**
	 * Post time in milliseconds of the last comment received; stays 0 until a non-empty page
	 * arrives, and while 0 scrolling requests no pages.
	 */
	private long mLastPageTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, otherwise Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nearby_photo);
		// Runs before any view field is used below, including comment_bar and commentContent.
		initLayout();
		tid = getIntent().getStringExtra("com.quavivio.ephone.CLICKED_MICROBLOG_ID");
		microblog = (Microblog) getIntent().getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");
		clickNum = getIntent().getIntExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", -1);
		showCommentBar = getIntent().getBooleanExtra("SHOW_COMMENT_BAR", true);

		// Binding is asynchronous; the first requests are sent from serviceReady once the service
		// is connected, not here.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		comments = new ArrayList<Comment>();

		if (EPhoneApp.uid != null && showCommentBar) {
			comment_bar.setVisibility(View.VISIBLE);
		}else {
			comment_bar.setVisibility(View.GONE);
		}
		
		// Target width is the screen width minus 32dp, e.g. 720px at density 2 gives 720 - 64 =
		// 656px.
		imageloader = new IMImageDownloader(
				UiCommon.INSTANCE.getScreenWidthPixels(this)
						- (int) UiCommon.INSTANCE.convertDip2Pixel(32));
		// Created before fillData runs because fillData calls setQid on it even when the fragment
		// is never attached.
		sendOptionFragment = new SendOptionFragment(true, this);
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (EPhoneApp.uid != null && showCommentBar) {
			sendOptionFragment.setInputField(commentContent);
			fragmentTransaction.replace(R.id.sendOptionContainer, sendOptionFragment);
			fragmentTransaction.commit();
		}
		if (microblog != null) {
			fillData();
		}
		

		mCommentListAdapter = new CommentListAdapter(this);
		// Header and footer are added before setAdapter, which older Android versions require.
		listView.addHeaderView(headerView);
		footerView = LayoutInflater.from(this).inflate(R.layout.load_more_footer,
				null);
		// Hidden until a page request is in flight.
		footerView.setVisibility(View.GONE);
		listView.setFooterDividersEnabled(false);
		listView.addFooterView(footerView);
		listView.setAdapter(mCommentListAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: firstVisible 10 plus visible 6 reaches total 16; the total counts the
				// header and footer rows too.
				boolean reachEndRow = (firstVisibleItem + visibleItemCount) >= totalItemCount;
				// The non-idle check keeps the layout pass, which also calls onScroll, from
				// starting a load without the user scrolling.
				if (!mIsLoadingMore
						&& reachEndRow
						&& mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& comments != null && comments.size() > 0 && mLastPageTime > 0) {
					mIsLoadingMore = true;
					footerView.setVisibility(View.VISIBLE);
					// Paging is keyed by time: the post time of the last comment in the latest
					// loaded page is the cursor for the next page of 15. This relies on pages
					// staying in the order the server returns them.
					mServiceAdapter.getComments(microblog != null ? microblog.getId() : tid,
							mLastPageTime, 15);
				}
			}
		});
	}

	/**
	 * Builds the header from microblog; runs from onCreate when the post came in the intent and
	 * from callback after a fetch by tid.
	 */
	private void fillData() {
		sendOptionFragment.setQid(String.valueOf(microblog.getQunId()));
		// Type "S" shows only text with the text like counter; every other type goes through the
		// photo branch.
		if ("S".equals(microblog.getTtype())) {
			textLikeCountBg.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.photoBg).setVisibility(View.GONE);
		} else {
			// A cached 60x60 thumbnail, blurred, becomes the loading image of a new downloader;
			// without a cache hit the downloader from onCreate stays.
			String url = Microblog.processURL(microblog.getPath(),
					"60x60");
			Bitmap loadingBitmap = ImageUtil
					.blurImageAmeliorate(EPhoneApp.imageCache1
							.getBitmapFromCache(url));
			if (loadingBitmap != null) {
				imageloader = new IMImageDownloader(
						UiCommon.INSTANCE.getScreenWidthPixels(this)
								- (int) UiCommon.INSTANCE.convertDip2Pixel(32),
						loadingBitmap);
			}
			// Only URLs containing "http" are loaded, so a post without a usable path keeps an
			// empty photo.
			if (url != null && url.toLowerCase().contains("http")) {
				imageloader.loadResizeImage(Microblog.processURL(
						microblog.getPath(),
						"640x480"),
						photoSrc, true);
			}
			if ("ZJ".equals(microblog.getTtype())) {
				shade.setVisibility(View.VISIBLE);
			}

			// "P" and "ZJ" show the plain photo block; "D" also shows dish and restaurant details
			// and wires the restaurant button.
			if ("P".equals(microblog.getTtype())
					|| "ZJ".equals(microblog.getTtype())) {
				textLikeCountBg.setVisibility(View.GONE);
				photoSrc.setOnClickListener(this);
				headerView.findViewById(R.id.photoBg).setVisibility(
						View.VISIBLE);
			} else if ("D".equals(microblog.getTtype())) {
				textLikeCountBg.setVisibility(View.GONE);
				photoSrc.setOnClickListener(this);
				restaurantPlace.setOnClickListener(this);
				headerView.findViewById(R.id.foodBg).setVisibility(
						View.VISIBLE);
				if (microblog.getDelicacy() != null) {
					foodName.setText(microblog.getDelicacy().getDish());
					foodPrice.setText(microblog.getDelicacy().getPrice());
					restaurantAddress.setText(microblog.getDelicacy()
							.getRestaurantAddress());
					restaurantName.setText(microblog.getDelicacy()
							.getRestaurantName());
				}
			}
		}

		ownerName.setText(microblog.getUser().userName);
		// Stays 0 without a current location; otherwise getDistance is divided by 1000, so 1500
		// prints as 1.50 through %.2f.
		float dis = 0f;
		if (EPhoneApp.currentLocation != null) {
			dis = LatLonUtil
					.getDistance(EPhoneApp.currentLocation.getLongitude(),
							EPhoneApp.currentLocation.getLatitude(),
							microblog.getLongitude(), microblog.getLatitude()) / 1000f;
		}
		String descriptionStr;
		// "ZJ" posts add a mileage field, which shifts the source to the fifth argument.
		if ("ZJ".equals(microblog.getTtype())) {
			descriptionStr = String.format(
					"%1$s %2$s 距离%3$.2f公里  全程%4$s公里 | 来自: %5$s", UiCommon.INSTANCE.getRelativeTime(microblog
							.getPostTime().getTime()), microblog.getCity(), dis, microblog.getMileage(), microblog.getSource());
		} else {
			descriptionStr = String.format("%1$s %2$s 距离%3$.2f公里  | 来自: %4$s",
					UiCommon.INSTANCE.getRelativeTime(microblog.getPostTime().getTime()),
					microblog.getCity(), dis, microblog.getSource());
		}
		description.setText(descriptionStr);
		// Enabled state mirrors isLiked, so a post already liked shows a disabled counter.
		if (microblog.isLiked()) {
			imageLikeCountBg.setEnabled(false);
			textLikeCountBg.setEnabled(false);
		}else {
			imageLikeCountBg.setEnabled(true);
			textLikeCountBg.setEnabled(true);
		}
		imageLikeCount.setText(String.valueOf(microblog.getLikecount()));
		textLikeCount.setText(String.valueOf(microblog.getLikecount()));
		// Like listeners are attached only for a signed-in user; otherwise tapping the counters
		// does nothing.
		if (EPhoneApp.uid != null) {
			imageLikeCountBg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Updates locally at once: sends the like, adds one to the count, marks it
					// liked and disables the badge, without waiting for the server reply.
					if(!microblog.isLiked()){
						mServiceAdapter.like(EPhoneApp.uid, microblog.getId());
						microblog.setLikecount(microblog.getLikecount() + 1);
						microblog.setLiked(true);
						imageLikeCount.setText(String.valueOf(microblog.getLikecount()));
						imageLikeCountBg.setEnabled(false);
					}
				}
			});
			textLikeCountBg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!microblog.isLiked()){
						mServiceAdapter.like(EPhoneApp.uid, microblog.getId());
						microblog.setLikecount(microblog.getLikecount() + 1);
						microblog.setLiked(true);
						textLikeCount.setText(String.valueOf(microblog.getLikecount()));
						textLikeCountBg.setEnabled(false);
					}
				}
			});
		}
		// The avatar loads asynchronously through the shared imageCache1 with a placeholder first.
		ownerHead.setLoadingBitmap(R.drawable.explore_photo_placeholder);
		ownerHead.setImageCache(EPhoneApp.imageCache1);
		ownerHead.loadImage(User.getHeadURL(microblog.getUser().userPic,
						"80x80"));
		ownerHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NearbyPhotoActivity.this,
						UserTwitterActivity.class);
				intent.putExtra("com.quavivio.ephone.USER_TWITTER",
						User.toBeanUser(microblog.getUser()));
				startActivity(intent);
			}
		});
		// User name and content are joined by getHtmlText, then smiley spans are added on top.
		content.setText(SmileyParser.getInstance().addTencentSmileySpans(
				getHtmlText(microblog.getUser().userName,
						microblog.getContent())));
		// Header stays as inflated until here; filling it makes it visible.
		headerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Header widgets are looked up in the inflated header view, while the back button, comment
	 * bar, input and owner name live in the activity layout.
	 */
	private void initLayout() {
		listView = (ListView) findViewById(R.id.comments);
		headerView = LayoutInflater.from(this).inflate(R.layout.photo_item_header,
				null);
		headerViewBottom = headerView.findViewById(R.id.header_bottom);
		shade = headerView.findViewById(R.id.shade);
		description = (TextView) headerView.findViewById(R.id.description);
		imageLikeCount = (TextView) headerView.findViewById(R.id.imageLikeCount);
		imageLikeCountBg = (LinearLayout) headerView.findViewById(R.id.imageLikeCountBg);
		foodName = (TextView) headerView.findViewById(R.id.foodName);
		foodPrice = (TextView) headerView.findViewById(R.id.foodPrice);
		restaurantAddress = (TextView) headerView
				.findViewById(R.id.restaurantAddress);
		restaurantName = (TextView) headerView.findViewById(R.id.restaurantName);
		restaurantPlace = (Button) headerView.findViewById(R.id.restaurantPlace);
		textLikeCount = (TextView) headerView.findViewById(R.id.textLikeCount);
		textLikeCountBg = (LinearLayout) headerView.findViewById(R.id.textLikeCountBg);
		content = (TextView) headerView.findViewById(R.id.content);
		ownerHead = (HeadImageView) headerView.findViewById(R.id.head);
		photoSrc = (ImageView) headerView.findViewById(R.id.photo);
		backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		comment_bar = findViewById(R.id.comment_bar);
		commentContent = (EditText) findViewById(R.id.commentContent);

		ownerName = (TextView) findViewById(R.id.owner);
	}
	
	@Override
	public void callback(int messageId, final Result result) {
		if (result != null) {
			switch (result.requestType) {
			// Answer to getMicroblog: the fetched post replaces microblog, the header is rebuilt
			// and the 640x480 photo is requested.
			case 1034:
				if (result.obj != null) {
					GetMicroblogJSONResponse resp = (GetMicroblogJSONResponse) result.obj;
					if (resp.getMicroblog() != null) {
						microblog = resp.getMicroblog();
						fillData();
						String url = Microblog.processURL(microblog.getPath(), "640x480");
						if (url != null && url.toLowerCase().contains("http")) {
							imageloader.loadResizeImage(url, photoSrc, true);
						}
					}
				}
				break;
			// A comment page: the footer hides and loading clears first, then a non-empty page is
			// appended and its last comment's time becomes the next cursor.
			case 1024:
				if (result.obj != null) {
					CommentsShowJSONResponse resp = (CommentsShowJSONResponse) result.obj;
					footerView.setVisibility(View.GONE);
					mIsLoadingMore = false;
					if (resp.getComments() != null && resp.getComments().size() > 0) {
						headerViewBottom.setVisibility(View.VISIBLE);
						comments.addAll(resp.getComments());
						mLastPageTime = resp.getComments().get(resp.getComments().size() - 1)
								.getPostTime().getTime();
						mCommentListAdapter.notifyDataSetChanged();
						// A short page means no more pages, so the scroll listener is dropped;
						// e.g. pages of 15, 15 and 7 stop after the third.
						if (resp.getComments().size() < 15) {
							listView.setOnScrollListener(null);
						}
					}
				}
				break;
			// Result of posting a comment; the progress dialog is dismissed before any branch, and
			// a returned comment is appended at the end of the list.
			case 1025:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (result.obj != null) {
					PostCommentJSONResponse resp = (PostCommentJSONResponse) result.obj;
					if (resp.isSuccess()) {
						Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
						if (resp.getComment() != null) {
							comments.add(resp.getComment());
							mCommentListAdapter.notifyDataSetChanged();
							commentContent.setText("");
						}
					} else {
						Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
				}
				break;
			// Scales the bitmap to the view width and sets the height to match, e.g. a 1200x900
			// bitmap in a 600px view gives ratio 0.5 and height 450.
			case 1015:
				if (result.obj != null) {
					Bitmap mBitmap = (Bitmap) result.obj;
					photoSrc.setScaleType(ImageView.ScaleType.MATRIX);
					Matrix mMatrix = new Matrix();
					float ratio = (float) photoSrc.getWidth() / mBitmap.getWidth();
					mMatrix.postScale(ratio, ratio);
					photoSrc.setLayoutParams(new RelativeLayout.LayoutParams(photoSrc.getWidth(),(int) (mBitmap.getHeight()*ratio)));
					photoSrc.setImageBitmap(mBitmap);
					photoSrc.setImageMatrix(mMatrix);
				}
				break;
			}
		}

	}

	@Override
	public void serviceReady() {
		if (microblog != null) {
			mServiceAdapter.getComments(microblog.getId(), 0, 15);
		}
		if (!CommonUtil.isEmptyString(tid)) {
			mServiceAdapter.getMicroblog(tid);
			mServiceAdapter.getComments(tid, 0, 15);
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// The result is set before finish so the caller receives the current microblog.
			setResult();
			finish();
			break;
		case R.id.photo:
			// "P" and "D" open the photo in detail; "ZJ" opens trip playback with owner and time
			// range; other types do nothing.
			if ("P".equals(microblog.getTtype()) || "D".equals(microblog.getTtype())) {
			    Intent intent = new Intent(NearbyPhotoActivity.this,PhotoDetailActivity.class);
			    intent.putExtra("com.quavivio.ephone.CLICKED_PHOTO", microblog);
			    startActivity(intent);
			} else if ("ZJ".equals(microblog.getTtype())) {
			    Intent intent = new Intent(NearbyPhotoActivity.this,TripPlayActivity.class);
			    intent.putExtra("com.quavivio.ephone.TRIP_H_TYPE", "ZJ");
			    intent.putExtra("com.quavivio.ephone.USER_ID", microblog.getUser().uid);
			    intent.putExtra("com.quavivio.ephone.USER_PIC", microblog.getUser().userPic);
			    intent.putExtra("com.quavivio.ephone.TRIP_FROM_TIME", microblog.getFrom());
			    intent.putExtra("com.quavivio.ephone.TRIP_TO_TIME", microblog.getTo());
			    startActivity(intent);
			}
			break;
		case R.id.restaurantPlace:
			if (microblog.getDelicacy() != null) {
				Intent intent = new Intent(this, RestaurantLocationActivity.class);
				intent.putExtra("com.quavivio.ephone.RESTAURANT_LOCATION",
						Delicacy.toBeanDelicacy(microblog.getDelicacy()));
				startActivity(intent);
			}
			break;
		// Ignored until microblog exists; empty text only shows a toast, otherwise a cancelable
		// progress dialog is shown while the comment posts.
		case R.id.fast_optionbox_send_btn:
			if (microblog == null) {
				break;
			}
			String content = commentContent.getText().toString();
			if (!CommonUtil.isEmptyString(content)) {
				dialog = ProgressDialog.show(this, "", "正在发表评论...", true);
				// Without a location the comment is sent with a fixed mode string and zero
				// coordinates; with one it is sent as "GPS" with the current longitude and
				// latitude.
				if (EPhoneApp.currentLocation == null) {
						mServiceAdapter.postComment(EPhoneApp.uid, microblog.getId(),
						microblog.getUser().uid, "0", 11, "S", 1, content, 2, "UNKONW", 0, 0);
				}else {
					mServiceAdapter.postComment(EPhoneApp.uid, microblog.getId(),
							microblog.getUser().uid, "0", 11, "S", 1, content, 2, "GPS", EPhoneApp.currentLocation.getLongitude(),
							EPhoneApp.currentLocation.getLatitude());
				}
				dialog.setCancelable(true);
				dialog.show();
			} else {
				Toast.makeText(this, "请输入要评论内容(140字以内)", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}

	/**
	 * Carries microblog, whose like count and liked flag may have changed here, and clickNum back
	 * with RESULT_OK.
	 */
	private void setResult() {
			Intent data = new Intent();
			data.putExtra("com.quavivio.ephone.CLICKED_PHOTO", microblog);
			data.putExtra("com.quavivio.ephone.CLICKED_PHOTO_NUM", clickNum);
			setResult(Activity.RESULT_OK, data);
	}

	/**
	 * Reads the activity's comments list directly, so changes to it show only after
	 * notifyDataSetChanged.
	 */
	public class CommentListAdapter extends BaseAdapter {
		private Context context;

		public CommentListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Comment getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are never enabled, so comment rows do not react to taps or selection; only the
		 * avatar inside does.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder pattern: lookups and the avatar listener are set up once per inflated
			// row, and recycled rows reuse the holder from the tag.
			final Comment comment = comments.get(position);
			CommentListAdapterViewHolder holder;
			if (convertView == null) {
				holder = new CommentListAdapterViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.comment_item, null);
				holder.postTime = (TextView) convertView
						.findViewById(R.id.postTime);
				holder.city = (TextView) convertView.findViewById(R.id.city);
				holder.source = (TextView) convertView.findViewById(R.id.source);
				holder.head = (HeadImageView) convertView.findViewById(R.id.head);
				holder.head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								UserTwitterActivity.class);
						intent.putExtra("com.quavivio.ephone.USER_TWITTER",
								User.toBeanUser(comment.getUser()));
						((Activity) context).startActivity(intent);
					}
				});
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				convertView.setTag(holder);
			} else {
				holder = (CommentListAdapterViewHolder) convertView.getTag();
			}
			holder.source.setText("来自:" + comment.getSource());
			holder.postTime.setText(UiCommon.INSTANCE.getRelativeTime(comment.getPostTime().getTime()));
			holder.comment.setText(SmileyParser.getInstance().addTencentSmileySpans(getHtmlText(comment.getUser().userName, comment.getContent())));
			holder.city.setText(comment.getCity());
			// A cache hit is set directly; a miss shows the placeholder and loads asynchronously
			// into imageCache1.
			Bitmap headBitmap = EPhoneApp.imageCache1.getBitmapFromCache(User
					.getHeadURL(comment.getUser().userPic,
							"80x80"));
			if (headBitmap != null) {
				holder.head.setImageBitmap(headBitmap);
			} else {
				holder.head.setLoadingBitmap(R.drawable.explore_photo_placeholder);
				holder.head.setImageCache(EPhoneApp.imageCache1);
				holder.head.loadImage(User.getHeadURL(comment.getUser().userPic,
						"80x80"));
			}
			return convertView;
		}

		private class CommentListAdapterViewHolder {
			public TextView postTime;
			public TextView city;
			public TextView source;
			public HeadImageView head;
			public TextView comment;
		}
	}
	
	/**
	 * Colors the name plus the " : " separator, e.g. "amy" gives "amy : hi" and spans indices 0 to
	 * 6, covering "amy : ".
	 */
	private SpannableString getHtmlText(String userName,String content) {
		final SpannableString spanText = new SpannableString(userName+" : "+content);
		int userNameLenth = userName.length();
		spanText.setSpan(new ForegroundColorSpan(0xff5d8814), 0, userNameLenth+3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spanText;
	}
	
	/**
	 * Returning true without calling super keeps the activity from handling this press while the
	 * fragment has a state to step back from.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// fragment 不接管的时候调用Activity的onkeydown
		if (keyCode == KeyEvent.KEYCODE_BACK && sendOptionFragment != null
				&& sendOptionFragment.canGoBack()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onSendClick(String smileyContentStr) {
		if (microblog == null) {
			return;
		}
		dialog = ProgressDialog.show(this, "", "正在发表评论...", true);
		if (EPhoneApp.currentLocation == null) {
			mServiceAdapter.postComment(EPhoneApp.uid, microblog.getId(),
			microblog.getUser().uid, "0", 11, "S", 1, smileyContentStr, 2, "UNKONW", 0, 0);
		}else {
			mServiceAdapter.postComment(EPhoneApp.uid, microblog.getId(),
					microblog.getUser().uid, "0", 11, "S", 1, smileyContentStr, 2, "GPS", EPhoneApp.currentLocation.getLongitude(),
					EPhoneApp.currentLocation.getLatitude());
		}
		dialog.setCancelable(true);
		dialog.show();
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1012) {
				commentContent.append(data.getStringExtra("TAG"));
			} else if (requestCode == 1013) {
				commentContent.append(data.getStringExtra("SELECT"));
			}
		}
	  }
}
