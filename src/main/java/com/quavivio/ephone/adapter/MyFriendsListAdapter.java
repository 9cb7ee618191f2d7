/*
 * Shows the friend list, one row per User: an avatar that is greyed when the user is offline, a
 * display name, an address and a delete control. Tapping the name opens the remark-name screen,
 * and tapping the location button opens either the own-location screen or the follow screen.
 * Tapping delete marks the User as being deleted and passes its position to the
 * OnDelFriendClickListener given at construction. The delete control's state is read from flags on
 * each User rather than from the row, so it survives view recycling; a row leaves the loading
 * state only after those flags change and getView runs again.
 */
package com.quavivio.ephone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.FollowMeActivity;
import com.quavivio.ephone.ModifyRemarkNameActivity;
import com.quavivio.ephone.R;
import com.quavivio.ephone.UserLocationActivity;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.widget.LoadingView;

import java.util.List;

public class MyFriendsListAdapter extends BaseAdapter{
	
	private Context context;
	private List<User> myFriendsList;
	private IMImageDownloader imageDownloader;
	
	/**
	 * May be null; a delete click then only switches the row to its loading state.
	 */
	private OnDelFriendClickListener onDelFriendClickListener;
	
	public MyFriendsListAdapter(Context context,List<User> myFriendsList,OnDelFriendClickListener onDelFriendClickListener){
		this.context = context;
		this.myFriendsList = myFriendsList;
		// 加载图片
		imageDownloader = new IMImageDownloader(0);
		this.onDelFriendClickListener = onDelFriendClickListener;
	}
	
	@Override
	public int getCount() {
		return myFriendsList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_friends_item, null);
			
			holder.userIv  = (ImageView)convertView.findViewById(R.id.userIv);
			holder.userNameTv = (TextView)convertView.findViewById(R.id.userNameTv);
			holder.userLocBtn = (LinearLayout)convertView.findViewById(R.id.userLocBtn);
			holder.userAddressTv = (TextView)convertView.findViewById(R.id.userAddressTv);
			holder.delFriendBtn = (LinearLayout)convertView.findViewById(R.id.delFriendBtn);
			holder.deledFriendIv = (ImageView)convertView.findViewById(R.id.deledFriendIv);
			holder.loadingView = (LoadingView)convertView.findViewById(R.id.loadingView);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final User user = myFriendsList.get(position);
		
		String url = user.uHead+ "_"
				+ "80x80" + ".jpg";
		// The third argument is true when the user is offline.
		imageDownloader.loadGreyImage(url, holder.userIv,!user.online);
		
		holder.userNameTv.setText(CommonUtil.getUserShowName(user));
		holder.userNameTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,ModifyRemarkNameActivity.class);
				Bundle extras = new Bundle();
				extras.putSerializable("com.quavivio.ephone.CLICKED_USER", user);
				// The row position travels with the user so the launched screen has it; a result
				// under request code 1014 can come back only when context is an Activity, since
				// the plain startActivity fallback returns none.
				extras.putInt("POSITION", position);
				i.putExtras(extras);
				if(context instanceof Activity){
					((Activity)context).startActivityForResult(i, 1014);
				}else{
					context.startActivity(i);
				}
			}
		});
		
		holder.userLocBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Your own row opens UserLocationActivity whatever its coordinates. Other users
				// need both lng and lat non-zero, so a coordinate of exactly 0 counts as no
				// location and a toast is shown instead.
				if(user.id.equals(EPhoneApp.uid)){
					// 跳转到 UserLocationActivity
					Intent i = new Intent(context,UserLocationActivity.class);
					i.putExtra("com.quavivio.ephone.USER_LOCATION", user);
					context.startActivity(i);
				} else{
					if(user.lng != 0 && user.lat != 0){
						Intent i = new Intent(context,FollowMeActivity.class);
						i.putExtra("com.quavivio.ephone.USER_LOCATION", user);
						context.startActivity(i);
					} else{
						Toast.makeText(context, "该用户暂无定位信息", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		
		String address = user.address;
		if(address != null && !address.equals("")){
			holder.userAddressTv.setText(user.address);
		} else {
			// A placeholder label is shown when the address is null or empty.
			holder.userAddressTv.setText("位置");
		}
		
		// 自己的信息不显示那个 删除 本用户的 按钮
		if(user.id.equals(EPhoneApp.uid)){
			holder.loadingView.setVisibility(View.GONE);
			holder.delFriendBtn.setVisibility(View.GONE);
			holder.deledFriendIv.setVisibility(View.GONE);
		} else {
			if(user.isDeling){
				holder.loadingView.setVisibility(View.VISIBLE);
				holder.delFriendBtn.setVisibility(View.GONE);
				holder.deledFriendIv.setVisibility(View.GONE);
			} else if(user.isDeled){
				holder.loadingView.setVisibility(View.GONE);
				holder.delFriendBtn.setVisibility(View.GONE);
				holder.deledFriendIv.setVisibility(View.VISIBLE);
			} else{
				holder.loadingView.setVisibility(View.GONE);
				holder.delFriendBtn.setVisibility(View.VISIBLE);
				holder.deledFriendIv.setVisibility(View.GONE);
				// Only rows in the idle state get a click handler; a fresh listener binds this
				// row's holder and position.
				holder.delFriendBtn.setOnClickListener(new DelFriOnClickListener(holder, position));
			}
			
			
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		ImageView userIv;
		TextView userNameTv;
		LinearLayout userLocBtn;
		TextView userAddressTv;
		LinearLayout delFriendBtn;
		ImageView deledFriendIv;
		LoadingView loadingView;
	}
	
	/**
	 * Keeps the holder and position of the row at bind time; if the row is recycled before a
	 * click, the holder may already show another user.
	 */
	class DelFriOnClickListener implements View.OnClickListener {
		private ViewHolder holder;
		private int position;
		public DelFriOnClickListener(ViewHolder holder,int position){
			this.holder = holder;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// Switches the row to loading at once, without waiting for getView, and sets isDeling
			// on the User so later binds of this position keep showing the loading state.
			holder.loadingView.setVisibility(View.VISIBLE);
			holder.delFriendBtn.setVisibility(View.GONE);
			holder.deledFriendIv.setVisibility(View.GONE);
			holder.loadingView.startAnimation();
			
			myFriendsList.get(position).isDeling = true;
			if(onDelFriendClickListener != null){
				// The position passed here is also the index into myFriendsList.
				onDelFriendClickListener.onDelFriendClick(position);
			}
		}
		
	}
	
	public interface OnDelFriendClickListener{
		public void onDelFriendClick(int position);
	}

}
