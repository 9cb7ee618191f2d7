/*
 * Lists UploadPicture entries being uploaded, each row showing the local file as a thumbnail, a
 * progress bar and a delete button, and reusing the uploading_image_item layout. getView turns
 * uploadedLength and fileSize into a whole percentage for the bar. Delete takes the entry out of
 * the list shared with the caller, refreshes the view and asks UploadPictureService to drop it.
 */
package com.quavivio.ephone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quavivio.ephone.R;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.UploadPicture;
import com.quavivio.ephone.service.UploadPictureService;

import java.math.BigDecimal;
import java.util.ArrayList;

public class UploadingPictureListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<UploadPicture> uploadPictureList;
	private final IMImageDownloader imageDownloader;
	
	public UploadingPictureListAdapter(Context context, ArrayList<UploadPicture> uploadPictureList) {
		this.context = context;
		this.uploadPictureList = uploadPictureList;
		imageDownloader = new IMImageDownloader(0);
	}

	@Override
	public int getCount() {
		return uploadPictureList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.uploading_image_item, null);
			
			holder.uploadIv = (ImageView) convertView.findViewById(R.id.uploadIv);
			holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.mProgressBar);
			holder.deleteBtn = (Button) convertView.findViewById(R.id.deleteBtn);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UploadPicture uploadPicture = uploadPictureList.get(position);
		imageDownloader.loadNativeBitmap(uploadPicture.mediaFilePath, holder.uploadIv);
		// Nothing uploaded yet shows 0. Otherwise the ratio is rounded half-even to two decimals
		// and then divided by 0.01 into a whole percent, so 750 of 1000 gives 0.75 and then 75; a
		// fileSize of zero makes the divide throw ArithmeticException.
		if(uploadPicture.uploadedLength > 0) {
			BigDecimal uploaded = new BigDecimal(uploadPicture.uploadedLength);
			BigDecimal total = new BigDecimal(uploadPicture.fileSize);
			BigDecimal ratio = uploaded.divide(total, 2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal percent = ratio.divide(new BigDecimal(0.01), 0, BigDecimal.ROUND_HALF_EVEN);
			int curPercent = percent.intValue();
			holder.mProgressBar.setProgress(curPercent);
		} else {
			holder.mProgressBar.setProgress(0);
		}
		// The listener is set again on each bind so that a recycled row deletes the picture it now
		// shows.
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteUploadPicture(uploadPicture);
			}
		});
		return convertView;
	}
	
	/**
	 * The list change and the refresh come first so the row vanishes immediately, and then the
	 * service is asked to delete the same picture.
	 */
	private void deleteUploadPicture(UploadPicture uploadPicture) {
		uploadPictureList.remove(uploadPicture);
		notifyDataSetChanged();
		UploadPictureService.getInstance().deleteUploadPicture(uploadPicture);
	}
	
	static class ViewHolder {
		ImageView uploadIv;
		ProgressBar mProgressBar;
		Button deleteBtn;
	}
}
