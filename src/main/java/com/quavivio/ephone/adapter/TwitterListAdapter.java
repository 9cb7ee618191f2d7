/*
 * Feeds a list view with one row per Twitter entry, inflating twitter_item only for new rows and
 * caching its child views in a ViewHolder stored as the row's tag. getView uses the entry's ttype
 * to choose which parts of the row show: "P", "ZJ" and "D" each get their own layout, and anything
 * else is shown as text. It loads avatars and content pictures through one shared
 * IMImageDownloader, and rebuilds the comment block with addCommentlay. Avatar and restaurant taps
 * go to the OnTwitterElementClickListener given to the constructor, while the trip play button
 * starts TripPlayActivity itself. The list passed in is kept by reference, so the count and rows
 * follow that same list.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.TripPlayActivity;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.bean.Comment;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TwitterListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<Twitter> twitterList;
	private OnTwitterElementClickListener mOnTwitterElementClickListener;
	
	/**
	 * One downloader, built from the requested width, serves the entry avatars, content pictures
	 * and comment avatars of every row.
	 */
	private final IMImageDownloader imageDownloader;
	public TwitterListAdapter(Context context, ArrayList<Twitter> twitterList, int reqWidth,
			OnTwitterElementClickListener onTwitterElementClickListener) {
		mContext = context;
		this.twitterList = twitterList;
		imageDownloader = new IMImageDownloader(reqWidth);
		this.mOnTwitterElementClickListener = onTwitterElementClickListener;
	}

	@Override
	public int getCount() {
		return twitterList.size();
	}

	/**
	 * Every position returns null, so the rows read twitterList by position directly and any
	 * caller of getItem gets nothing.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id changes whenever entries are inserted or
		// removed ahead of it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and searched; a recycled row reuses the holder from its tag,
		// which is why each branch below sets visibility and content again instead of relying on
		// layout defaults.
		if(convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.twitter_item, null);
			
			holder.twitterIconIv = (ImageView) convertView.findViewById(R.id.twitterIconIv);
			holder.userIv = (ImageView) convertView.findViewById(R.id.userIv);
			holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
			holder.postTimeTv = (TextView) convertView.findViewById(R.id.postTimeTv);
			holder.textLikeBtn = (LinearLayout) convertView.findViewById(R.id.textLikeBtn);
			holder.textLikeIv = (ImageView) convertView.findViewById(R.id.textLikeIv);
			holder.textlikecountTv = (TextView) convertView.findViewById(R.id.textlikecountTv);
			holder.contentlay = (RelativeLayout) convertView.findViewById(R.id.contentlay);
			holder.contentIv = (ImageView) convertView.findViewById(R.id.contentIv);
			holder.tripShadeIv = (ImageView) convertView.findViewById(R.id.tripShadeIv);
			holder.tripPlayBtn = (LinearLayout) convertView.findViewById(R.id.tripPlayBtn);
			holder.foodlay = (LinearLayout) convertView.findViewById(R.id.foodlay);
			holder.foodLocBtn = (RelativeLayout) convertView.findViewById(R.id.foodLocBtn);
			holder.restaurantNameTv = (TextView) convertView.findViewById(R.id.restaurantNameTv);
			holder.restaurantAddressTv = (TextView) convertView.findViewById(R.id.restaurantAddressTv);
			holder.dishNameTv = (TextView) convertView.findViewById(R.id.dishNameTv);
			holder.dishPriceTv = (TextView) convertView.findViewById(R.id.dishPriceTv);
			holder.contentLikeBtn = (LinearLayout) convertView.findViewById(R.id.contentLikeBtn);
			holder.contentLikeIv = (ImageView) convertView.findViewById(R.id.contentLikeIv);
			holder.contentlikecountTv = (TextView) convertView.findViewById(R.id.contentlikecountTv);
			holder.commentlay = (LinearLayout) convertView.findViewById(R.id.commentlay);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Final so that the click listeners created below capture this row's entry.
		final Twitter twitter = twitterList.get(position);
		
		//user Image
		imageDownloader.loadImage((twitter.user.uHead + "_80x80" + ".jpg"), holder.userIv);
		// The listener is replaced on every bind, so a recycled avatar reports this row's user
		// rather than the one it was first built for; nothing is called when no listener was
		// supplied.
		holder.userIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnTwitterElementClickListener != null) {
					mOnTwitterElementClickListener.OnUserIvClick(twitter.user);
				}
			}
		});
		
		//twitter content;
		if(twitter.content != null) {
			// The text is prefixed with the user name, or with the user id when the name is null
			// or empty; when both are null or empty, contentTv is not set here.
			String name = twitter.user.userName;
			String uid = twitter.user.id;
			if(name != null && !"".equals(name)) {
				// For example, a name of tom and content hi gives "tom:hi", which is then passed
				// through the smiley parser to add image spans.
				holder.contentTv.setText(SmileyParser.getInstance().addTencentSmileySpans(name + ":" + twitter.content));
			} else if(uid != null && !"".equals(uid)) {
				holder.contentTv.setText(SmileyParser.getInstance().addTencentSmileySpans(uid + ":" + twitter.content));
			}
			//sys time & city & distance & source
			
			String dis = "0.0";
			// Distance stays "0.0" while no current location is known; otherwise the LatLonUtil
			// result is divided by 1000 and formatted to one decimal, so 2360 becomes "2.4".
			if(EPhoneApp.currentLocation != null) {
				DecimalFormat df = new DecimalFormat("0.0");
				// Longitude is passed before latitude, both for the current location and for the
				// entry.
				dis = df.format(LatLonUtil.getDistance(EPhoneApp.currentLocation.getLongitude(), EPhoneApp.currentLocation.getLatitude(), twitter.lng, twitter.lat) / 1000.0);
			}
			// Joins the relative time, the city, the distance with its kilometre label and the
			// source; this line is set only when the entry has content.
			holder.postTimeTv.setText(UiCommon.INSTANCE.getRelativeTime(twitter.sysTime) + " " + twitter.city + " 距离" + dis + "公里 | 来自：" + twitter.source);
		}
		
		//content
		if(twitter.ttype.equals("P")) { // photo
			// Photo rows show the content block without the trip shade or play button and use the
			// content like button instead of the text one. ttype must be non-null, because equals
			// is called on it.
			holder.twitterIconIv.setImageResource(R.drawable.image_twitter);
			holder.contentlay.setVisibility(View.VISIBLE);
			holder.tripShadeIv.setVisibility(View.GONE);
			holder.tripPlayBtn.setVisibility(View.GONE);
			holder.textLikeBtn.setVisibility(View.GONE);
			if(twitter.liked) {
				holder.contentLikeIv.setImageResource(R.drawable.like_hover);
			} else {
				holder.contentLikeIv.setImageResource(R.drawable.like_normal);
			}
			holder.contentlikecountTv.setText(String.valueOf(twitter.likecount));
			// A null or empty path shows whatever getResizeBitmap returns, so a recycled row does
			// not keep another entry's picture; otherwise the picture is requested at 640x480
			// through Microblog.processURL.
			if(twitter.path != null && !"".equals(twitter.path)) {
				imageDownloader.loadResizeImage(Microblog.processURL(twitter.path, "640x480"), holder.contentIv, true);
			} else {
				holder.contentIv.setImageBitmap(imageDownloader.getResizeBitmap());
			}
			holder.foodlay.setVisibility(View.GONE);
		} else if(twitter.ttype.equals("ZJ")) { // trip
			// Trip rows match photo rows except that the shade and play button are visible.
			holder.twitterIconIv.setImageResource(R.drawable.trip_twitter);
			holder.contentlay.setVisibility(View.VISIBLE);
			holder.tripShadeIv.setVisibility(View.VISIBLE);
			holder.tripPlayBtn.setVisibility(View.VISIBLE);
			holder.textLikeBtn.setVisibility(View.GONE);
			// Opens TripPlayActivity for this user's trip between the entry's from and to values,
			// with the trip type fixed to ZJ.
			holder.tripPlayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, TripPlayActivity.class);
					intent.putExtra("com.quavivio.ephone.USER_ID", twitter.user.id);
					intent.putExtra("com.quavivio.ephone.USER_PIC", twitter.user.uHead);
					intent.putExtra("com.quavivio.ephone.TRIP_FROM_TIME", twitter.from);
					intent.putExtra("com.quavivio.ephone.TRIP_TO_TIME", twitter.to);
					intent.putExtra("com.quavivio.ephone.TRIP_H_TYPE", "ZJ");
					mContext.startActivity(intent);
				}
			});
			if(twitter.liked) {
				holder.contentLikeIv.setImageResource(R.drawable.like_hover);
			} else {
				holder.contentLikeIv.setImageResource(R.drawable.like_normal);
			}
			holder.contentlikecountTv.setText(String.valueOf(twitter.likecount));
			if(twitter.path != null && !"".equals(twitter.path)) {
				imageDownloader.loadResizeImage(Microblog.processURL(twitter.path, "640x480"), holder.contentIv, true);
			} else {
				holder.contentIv.setImageBitmap(imageDownloader.getResizeBitmap());
			}
			holder.foodlay.setVisibility(View.GONE);
		} else if(twitter.ttype.equals("D")) { // delicacy
			// Delicacy rows show the content block and also the food block with the restaurant and
			// dish details.
			holder.twitterIconIv.setImageResource(R.drawable.food_twitter);
			holder.contentlay.setVisibility(View.VISIBLE);
			holder.tripShadeIv.setVisibility(View.GONE);
			holder.tripPlayBtn.setVisibility(View.GONE);
			holder.textLikeBtn.setVisibility(View.GONE);
			if(twitter.liked) {
				holder.contentLikeIv.setImageResource(R.drawable.like_hover);
			} else {
				holder.contentLikeIv.setImageResource(R.drawable.like_normal);
			}
			holder.contentlikecountTv.setText(String.valueOf(twitter.likecount));
			if(twitter.path != null && !"".equals(twitter.path)) {
				imageDownloader.loadResizeImage(Microblog.processURL(twitter.path, "640x480"), holder.contentIv, true);
			} else {
				holder.contentIv.setImageBitmap(imageDownloader.getResizeBitmap());
			}
			// delicacy info
			holder.foodlay.setVisibility(View.VISIBLE);
			// Reports the entry's delicacy to the listener, even when that delicacy is null.
			holder.foodLocBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnTwitterElementClickListener != null) {
						mOnTwitterElementClickListener.OnRestaurantClick(twitter.delicacy);
					}
				}
			});
			Delicacy delicacy = twitter.delicacy;
			// All four fields are cleared first because a recycled row may still show another
			// entry's restaurant; a null field, or a price of zero or less, then stays blank.
			holder.restaurantNameTv.setText("");
	    	holder.restaurantAddressTv.setText("");
	    	holder.dishNameTv.setText("");
	    	holder.dishPriceTv.setText("");
	    	if(delicacy != null) {
	    		if(delicacy.restaurantName != null) {
	    			holder.restaurantNameTv.setText(delicacy.restaurantName);
	    		}
	    		if(delicacy.restaurantAddress != null) {
	    			holder.restaurantAddressTv.setText(delicacy.restaurantAddress);
	    		}
	    		if(delicacy.dishName != null) {
	    			holder.dishNameTv.setText(delicacy.dishName);
	    		}
	    		if(delicacy.dishPrice > 0) {
	    			holder.dishPriceTv.setText(String.valueOf(delicacy.dishPrice));
	    		}
	    	}
		} else { // text
			// Any ttype other than P, ZJ or D lands here: the content block is hidden and the like
			// button beside the text is used.
			holder.twitterIconIv.setImageResource(R.drawable.text_twitter);
			holder.contentlay.setVisibility(View.GONE);
			holder.tripShadeIv.setVisibility(View.GONE);
			holder.tripPlayBtn.setVisibility(View.GONE);
			holder.textLikeBtn.setVisibility(View.VISIBLE);
			if(twitter.liked) {
				holder.textLikeIv.setImageResource(R.drawable.like_hover);
			} else {
				holder.textLikeIv.setImageResource(R.drawable.like_normal);
			}
			holder.textlikecountTv.setText(String.valueOf(twitter.likecount));
		}
		
		// Comments are rebuilt only when the count is positive and the list holds something;
		// removeAllViews drops the views of the previous bind before new ones are added, and
		// otherwise the block is hidden.
		if(twitter.cmtCount > 0 && twitter.commentList != null && twitter.commentList.size() > 0) {
			holder.commentlay.removeAllViews();
			holder.commentlay.setVisibility(View.VISIBLE);
			addCommentlay(holder.commentlay, twitter.cmtCount, twitter.commentList);
		} else {
			holder.commentlay.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Shows at most two comments. A count of 1 shows the first, 2 shows both with a divider, and
	 * anything higher adds a prompt with the total first, so 5 gives prompt, divider, comment 0,
	 * divider, comment 1. Because cmtCount, not the list size, picks the branch, the list must
	 * hold as many entries as the branch reads.
	 */
	private void addCommentlay(LinearLayout commentlay, int cmtCount, ArrayList<Comment> commentList) {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		if(cmtCount == 1) {
			addComment(layoutInflater, commentlay, commentList.get(0));
		} else if(cmtCount == 2) {
			addComment(layoutInflater, commentlay, commentList.get(0));
			addCommentOLine(layoutInflater, commentlay);
			addComment(layoutInflater, commentlay, commentList.get(1));
		} else {
			addCommentPrompt(layoutInflater, commentlay, cmtCount);
			addCommentOLine(layoutInflater, commentlay);
			addComment(layoutInflater, commentlay, commentList.get(0));
			addCommentOLine(layoutInflater, commentlay);
			addComment(layoutInflater, commentlay, commentList.get(1));
		}
	}
	
	/**
	 * The prompt text invites the reader to view all cmtCount comments.
	 */
	private void addCommentPrompt(LayoutInflater layoutInflater, final LinearLayout lay, int cmtCount) {
		View commentPromptView = layoutInflater.inflate(R.layout.twitter_comment_prompt, null);
		TextView cmtCountTv = (TextView) commentPromptView.findViewById(R.id.cmtCountTv);
		cmtCountTv.setText("浏览所有" + cmtCount + "条评论");
		lay.addView(commentPromptView);
	}
	
	/**
	 * Builds one comment view with its avatar, its text carrying the same name-or-id prefix and
	 * smiley spans as an entry, and a line with time, city and source, then appends it to lay.
	 */
	private void addComment(LayoutInflater layoutInflater, final LinearLayout lay, final Comment comment) {
		View commentView = layoutInflater.inflate(R.layout.twitter_comment_item, null);
		ImageView commentUserIv = (ImageView) commentView.findViewById(R.id.commentUserIv);
		TextView commentTv = (TextView) commentView.findViewById(R.id.commentTv);
		TextView commentPostTimeTv = (TextView) commentView.findViewById(R.id.commentPostTimeTv);
		// image
		imageDownloader.loadImage((comment.user.uHead + "_80x80" + ".jpg"), commentUserIv);
		// comment
		String name = comment.user.userName;
		String uid = comment.user.id;
		if(name != null && !"".equals(name)) {
			commentTv.setText(SmileyParser.getInstance().addTencentSmileySpans(name + ":" + comment.content));
		} else if(uid != null && !"".equals(uid)) {
			commentTv.setText(SmileyParser.getInstance().addTencentSmileySpans(uid + ":" + comment.content));
		}
		//sys time & city & source
		commentPostTimeTv.setText(UiCommon.INSTANCE.getRelativeTime(comment.sysTime) + " " + comment.city + " | 来自：" + comment.source);
		
		// Tapping a comment avatar reports that comment's user, not the entry's user.
		commentUserIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnTwitterElementClickListener != null) {
					mOnTwitterElementClickListener.OnUserIvClick(comment.user);
				}
			}
		});
		
		lay.addView(commentView);
	}
	
	/**
	 * Appends one divider view between comment entries.
	 */
	private void addCommentOLine(LayoutInflater layoutInflater, LinearLayout lay) {
		View commentOLine = layoutInflater.inflate(R.layout.twittet_comment_oline, null);
		lay.addView(commentOLine);
	}
	
	/**
	 * Child views of one twitter_item row, looked up once when the row is inflated and reused on
	 * every later bind.
	 */
	static class ViewHolder {
		ImageView twitterIconIv;
		ImageView userIv;
		TextView contentTv;
		TextView postTimeTv;
		LinearLayout textLikeBtn;
		ImageView textLikeIv;
		TextView textlikecountTv;
		RelativeLayout contentlay;
		ImageView contentIv;
		ImageView tripShadeIv;
		LinearLayout tripPlayBtn;
		LinearLayout foodlay;
		RelativeLayout foodLocBtn;
		TextView restaurantNameTv;
		TextView restaurantAddressTv;
		TextView dishNameTv;
		TextView dishPriceTv;
		LinearLayout contentLikeBtn;
		ImageView contentLikeIv;
		TextView contentlikecountTv;
		LinearLayout commentlay;
	}
	
	/**
	 * Taps the adapter forwards to its owner; neither method is called when the adapter was given
	 * a null listener.
	 */
	public interface OnTwitterElementClickListener {
		void OnUserIvClick(User user);
		void OnRestaurantClick(Delicacy delicacy);
	}

}
