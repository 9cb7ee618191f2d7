/*
 * Shows a list of merchant pictures, one `ImageView` per row. Each image is loaded through an
 * `IMImageDownloader` built with the width the caller passes in. Its URL comes from
 * `Microblog.processURL` applied to the picture path with a `640x480` size argument.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavivio.ephone.R;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.MerchantPic;
import com.quavivio.ephone.parse.Microblog;

import java.util.ArrayList;

public class MerchantPicListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MerchantPic> merchantPicList;
	
	/**
	 * One downloader is created per adapter and serves every row.
	 */
	private final IMImageDownloader imageDownloader;
	
	public MerchantPicListAdapter(Context context, ArrayList<MerchantPic> merchantPicList, int reqWidth) {
		this.mContext = context;
		this.merchantPicList = merchantPicList;
		// `reqWidth` is passed unchanged to the downloader, so all pictures in this list share one
		// requested width.
		this.imageDownloader = new IMImageDownloader(reqWidth);
	}

	@Override
	public int getCount() {
		return merchantPicList.size();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.merchant_pic_item, null);
			holder.merchantPicIv = (ImageView)convertView.findViewById(R.id.merchantPicIv);
			
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows map one-to-one onto `merchantPicList` by position.
		MerchantPic merchantPic = merchantPicList.get(position);
		
		// The load is started again on every bind, so a recycled row's `ImageView` is pointed at
		// the current position's picture.
		imageDownloader.loadResizeImage(Microblog.processURL(merchantPic.path, "640x480"), holder.merchantPicIv, true);
		
		return convertView;
	}

	static class ViewHolder {
		ImageView merchantPicIv;
	}
}
