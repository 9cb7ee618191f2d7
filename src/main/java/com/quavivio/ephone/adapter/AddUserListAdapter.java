/*
 * Binds a list of users to rows that each show an avatar, a name and a friend status, and reports
 * taps on a row's add button back to the caller. The `isAdded`, `isAdding` and `follow_me` flags
 * on each `User` decide which of three status widgets a row shows. Tapping the avatar opens
 * `UserTwitterActivity` for that user. Tapping the add button switches the row to a loading state,
 * sets `isAdding` on the shared `User` object, then calls `OnAddFriendClickListener` with the row
 * position.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.ephone.R;
import com.quavivio.ephone.UserTwitterActivity;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.widget.LoadingView;

import java.util.List;

public class AddUserListAdapter extends BaseAdapter {

	private Context context;

	private List<User> nearbyUserList;

	private IMImageDownloader imageDownloader;

	private OnAddFriendClickListener onAddFriendClickListener;

	public AddUserListAdapter(Context context, List<User> nearbyUserList,
			OnAddFriendClickListener onAddFriendClickListener) {
		this.context = context;
		this.nearbyUserList = nearbyUserList;
		imageDownloader = new IMImageDownloader(0);
		this.onAddFriendClickListener = onAddFriendClickListener;
	}

	@Override
	public int getCount() {
		return nearbyUserList.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.nearby_user_item, null);
			holder.userIv = (ImageView) view.findViewById(R.id.userIv);
			holder.userNameTv = (TextView) view.findViewById(R.id.userNameTv);
			holder.addFriendBtn = (Button) view
					.findViewById(R.id.addFriendBtn);
			holder.loadingView = (LoadingView)view.findViewById(R.id.loadingView);
			holder.addedFriendIv = (ImageView) view.findViewById(R.id.addedFriendIv);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// `user` is final so the avatar click listener below can capture this row's user.
		final User user = nearbyUserList.get(position);
		// The thumbnail URL is the stored picture path with a size suffix, e.g. a `userPic` of
		// `abc` gives `abc_80x80.jpg`.
		String url = user.userPic + "_" + "80x80" + ".jpg";
		imageDownloader.loadImage(url, holder.userIv);

		holder.userIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra holds `User.toBeanUser(user)`, not the `User` itself.
				Intent intent = new Intent(context, UserTwitterActivity.class);
				intent.putExtra("com.quavivio.ephone.USER_TWITTER",
						User.toBeanUser(user));
				context.startActivity(intent);
			}
		});

		String name = user.userName;
		String uid = user.uid;
		// The name is used only when it is non-null and non-empty; otherwise the uid is shown
		// under the same test.
		if (name != null && !name.equals("")) {
			holder.userNameTv.setText(user.userName);
		} else if (uid != null && !uid.equals("")) {
			holder.userNameTv.setText(uid);
		}
		
		// The checks run in priority order: added, then adding, then followed-by, then the add
		// button. Exactly one branch runs, and each sets all three widgets, because a recycled row
		// may still hold another row's state. `Boolean.TRUE.equals` treats a null `follow_me` as
		// false.
		if (user.isAdded) {
			holder.addFriendBtn.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.GONE);
			holder.addedFriendIv.setVisibility(View.VISIBLE);
		} else if (user.isAdding) {
			holder.addFriendBtn.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.VISIBLE);
			holder.addedFriendIv.setVisibility(View.GONE);
		} else if (Boolean.TRUE.equals(user.follow_me)) {
			holder.addFriendBtn.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.GONE);
			holder.addedFriendIv.setVisibility(View.GONE);
		} else {
			holder.addFriendBtn.setVisibility(View.VISIBLE);
			holder.loadingView.setVisibility(View.GONE);
			holder.addedFriendIv.setVisibility(View.GONE);
			
			// A new listener is attached on each bind, and only in this branch, so it always
			// carries the holder and position of the row being shown now.
			holder.addFriendBtn
				.setOnClickListener(new AddFriOnClickListener(holder, position));
		}
		return view;
	}

	/**
	 * Caches the row's child views in the view tag, so recycled rows skip repeated `findViewById`
	 * lookups.
	 */
	static class ViewHolder {
		ImageView userIv;
		TextView userNameTv;
		Button addFriendBtn;
		LoadingView loadingView;
		ImageView addedFriendIv;
	}
	
	class AddFriOnClickListener implements View.OnClickListener {  
        private ViewHolder holder;  
        private int position;  
      
        public AddFriOnClickListener(ViewHolder holder, int position) {  
            this.holder = holder;  
            this.position = position;  
        }  
      
        @Override  
        public void onClick(View arg0) {  
        	// The widgets change at once for instant feedback. Setting `isAdding` on the `User`
        	// makes any later `getView` for this position draw the loading state too.
        	holder.addFriendBtn.setVisibility(View.GONE);
        	holder.loadingView.setVisibility(View.VISIBLE);
    		holder.loadingView.startAnimation();
    		holder.addedFriendIv.setVisibility(View.GONE);
    		
    		User friendUser = nearbyUserList.get(position);
    		friendUser.isAdding = true;
			// The listener is optional; without it the row still shows loading, but no add request
			// is reported.
			if (onAddFriendClickListener != null) {
				onAddFriendClickListener.onAddFriendClick(position);
			}
        }  
    }
	
	/**
	 * Receives the list position of the user whose add button was tapped.
	 */
	public interface OnAddFriendClickListener {
		public void onAddFriendClick(int position);
	}
}
