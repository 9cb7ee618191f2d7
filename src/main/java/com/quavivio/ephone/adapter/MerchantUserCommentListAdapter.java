/*
 * Binds a list of merchant user comments to rows showing an avatar, a colored author prefix
 * followed by the comment with smiley spans, and a line of relative time, city, distance and
 * source. getView inflates a row only when none is recycled and caches its views in a ViewHolder
 * tag. It then refills every field from the comment at that position, so a recycled row always
 * shows its current item. Distance is measured from the app-wide current location, and tapping an
 * avatar opens the commenter's page.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.UserTwitterActivity;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.bean.MerchantUserComment;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MerchantUserCommentListAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * Stored as passed in, not copied; getCount reads its size on each call, so changes to the
	 * list show once the adapter is redrawn.
	 */
	private ArrayList<MerchantUserComment> merchantUserCommentList;
	private final IMImageDownloader imageDownloader;
	
	public MerchantUserCommentListAdapter(Context mContext,
			ArrayList<MerchantUserComment> merchantUserCommentList) {
		super();
		this.mContext = mContext;
		this.merchantUserCommentList = merchantUserCommentList;
		imageDownloader = new IMImageDownloader(0);
	}

	@Override
	public int getCount() {
		return merchantUserCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.merchant_user_comment_item, null);
			
			holder.userIv = (ImageView)convertView.findViewById(R.id.userIv);
			holder.contentTv = (TextView)convertView.findViewById(R.id.contentTv);
			holder.postTimeTv = (TextView)convertView.findViewById(R.id.postTimeTv);
			
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final MerchantUserComment merchantUserComment = merchantUserCommentList.get(position);
		
		// 头像
		String url = merchantUserComment.user.uHead + "_"
				+ "80x80" + ".jpg";
		// The avatar URL is the head path with a fixed "_80x80.jpg" suffix, e.g. head "h/1" loads
		// "h/1_80x80.jpg".
		imageDownloader.loadImage(url, holder.userIv);
		// Set on every bind so it replaces the listener left by the row's previous item, and
		// captures this comment's user as the extra for the opened screen.
		holder.userIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,UserTwitterActivity.class);
				i.putExtra("com.quavivio.ephone.USER_TWITTER", merchantUserComment.user);
				mContext.startActivity(i);
			}
		});
		
		// 用户名称 和 评论内容
		String nickName = merchantUserComment.user.userName;
		String uid = merchantUserComment.user.id;
		// The prefix is the nickname plus a full-width colon, falling back to the user id when the
		// nickname is null or empty; spanLength counts that prefix, e.g. nickname "Tom" gives 4
		// colored characters.
		int spanLength = 0;
		String contentStr = null;
		if(nickName != null && !"".equals(nickName)){
			spanLength = (nickName + "：").length();
			contentStr = nickName + "：" + merchantUserComment.content;
		} else if(uid != null && !"".equals(uid)){
			spanLength = (uid + "：").length();
			contentStr = uid + "：" + merchantUserComment.content;
		}
		SpannableString spannableString = new SpannableString(contentStr);
		// Colors only characters 0 up to spanLength; with INCLUSIVE_EXCLUSIVE, text inserted at
		// the start would join the colored range and text at its end would not.
		spannableString.setSpan(new ForegroundColorSpan(0xFF689A00), 0, spanLength,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// Smiley spans are added to the same spannable after the color span, so both styles reach
		// the TextView together.
		CharSequence charSequence = SmileyParser.getInstance()
		.addTencentSmileySpans(spannableString);
		holder.contentTv.setText(charSequence);
		
		// 时间  距离
		String distance = "0.0";
		if(EPhoneApp.currentLocation != null){
	    	distance = new DecimalFormat("0.0").format(LatLonUtil.getDistance(
	    			EPhoneApp.currentLocation.getLongitude(), EPhoneApp.currentLocation.getLatitude(),
	    			merchantUserComment.user.lng, merchantUserComment.user.lat) / 1000.0);
	    }
		holder.postTimeTv.setText(UiCommon.INSTANCE.getRelativeTime(merchantUserComment.sysTime) + " "+merchantUserComment.city +
				" 距离" + distance + "公里" + " | 来自：" + merchantUserComment.source);
		
		return convertView;
	}
	
	
	static class ViewHolder{
		ImageView userIv;
		TextView  contentTv;
		TextView  postTimeTv;
	}

}
