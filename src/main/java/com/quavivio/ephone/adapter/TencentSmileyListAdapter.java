/*
 * Fills a fixed grid of 21 smiley slots from a list of drawable resource ids. Slots up to the end
 * of the list show smileys, the slot just after shows a delete button, and any remaining slots are
 * blank and inert. Clicks go to the OnSmileItemClickListener, which has to be set before rows are
 * bound, because handlers are attached only when it is non-null at bind time.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavivio.ephone.R;

import java.util.ArrayList;

public class TencentSmileyListAdapter extends BaseAdapter{
	
	private Context context;
	private OnSmileItemClickListener listener;
	private ArrayList<Integer> resIds;
	/**
	 * getCount always returns this whatever the list size; e.g. 15 ids give smileys at 0 to 14,
	 * delete at 15 and blanks at 16 to 20.
	 */
	private final int MAX_SIZE = 21;
	
	public TencentSmileyListAdapter(Context context,ArrayList<Integer> resIds){
		this.context = context;
		this.resIds = resIds;
	}

	@Override
	public int getCount() {
		return MAX_SIZE;
	}

	@Override
	public Object getItem(int position) {
		return resIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.tencent_smiley_item, null);
			
			holder.tencentSmileyIv = (ImageView)convertView.findViewById(R.id.tencentSmileyIv);
			
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A final copy of the position, so the anonymous listener can report which smiley was
		// tapped.
		final int p = position;
		if(position < resIds.size()){
			holder.tencentSmileyIv.setImageResource(resIds.get(position));
			if(listener != null)
				holder.tencentSmileyIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(p);
					}
				});
		} else if(position == resIds.size()){
			holder.tencentSmileyIv.setImageResource(R.drawable.btn_smiley_del_stateful);
			if(listener != null)
				holder.tencentSmileyIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onDelete();
					}
				});
		} else{
			holder.tencentSmileyIv.setImageResource(R.drawable.fill);
			// Clears the handler and clickability that a recycled smiley or delete cell may still
			// carry.
			holder.tencentSmileyIv.setOnClickListener(null);
			holder.tencentSmileyIv.setClickable(false);
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		ImageView tencentSmileyIv;
	}
	
	public void setOnSmileItemClickListener(OnSmileItemClickListener listener){
		this.listener = listener;
	}
	
	public interface OnSmileItemClickListener{
		public void onClick(int position);
		public void onDelete();
	}

}
