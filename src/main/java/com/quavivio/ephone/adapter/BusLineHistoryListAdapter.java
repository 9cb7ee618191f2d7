/*
 * Shows past bus lines as a plain list of line names. A separator view sits under every row except
 * the last one.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.BusLineHistory;

import java.util.ArrayList;

public class BusLineHistoryListAdapter extends BaseAdapter {
	
	private Context context;
	
	private ArrayList<BusLineHistory> busLineHistoryList;
	
	public BusLineHistoryListAdapter(Context context, ArrayList<BusLineHistory> busLineHistoryList) {
		this.context = context;
		this.busLineHistoryList = busLineHistoryList;
	}

	@Override
	public int getCount() {
		return busLineHistoryList.size();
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
			view = LayoutInflater.from(context).inflate(R.layout.bus_line_history_item, null);
			holder.busLineNameTv = (TextView)view.findViewById(R.id.busLineNameTv);
			holder.seqView = (View)view.findViewById(R.id.seqView);
			
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}

		// Rows map one-to-one onto `busLineHistoryList` by position.
		BusLineHistory busLineHistory = busLineHistoryList.get(position);
		
		holder.busLineNameTv.setText(busLineHistory.lineName);
		
		// For a list of 3, only position 2 hides its separator. The else branch must restore
		// visibility, because a recycled view may have been the last row before.
		if (position == (busLineHistoryList.size()-1)) {
			holder.seqView.setVisibility(View.GONE);
		}else {
			holder.seqView.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Holds the name text and the separator of one row, stored in the row's tag.
	 */
	static class ViewHolder {
		TextView busLineNameTv;
		View seqView;
	}

}
