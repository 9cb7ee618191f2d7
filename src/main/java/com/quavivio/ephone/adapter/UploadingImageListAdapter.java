/*
 * Lists pictures waiting to upload, with one row per UploadImage showing its local file as a
 * thumbnail, a progress bar and a delete button. getView works out a whole percentage from
 * uploadedLength and fileSize. Delete removes the entry from the list shared with the caller,
 * redraws the list and tells UploadService to drop it.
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
import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.service.UploadService;

import java.math.BigDecimal;
import java.util.ArrayList;

public class UploadingImageListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<UploadImage> mUploadingImageList;
	private final IMImageDownloader imageDownloader;
	public UploadingImageListAdapter(Context context, ArrayList<UploadImage> uploadingImageList) {
		mContext = context;
		mUploadingImageList = uploadingImageList;
		imageDownloader = new IMImageDownloader(0);
	}

	@Override
	public int getCount() {
		return mUploadingImageList.size();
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
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.uploading_image_item, null);
			
			holder.uploadIv = (ImageView) convertView.findViewById(R.id.uploadIv);
			holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.mProgressBar);
			holder.deleteBtn = (Button) convertView.findViewById(R.id.deleteBtn);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UploadImage uploadImage = mUploadingImageList.get(position);
		imageDownloader.loadNativeBitmap(uploadImage.mediaFilePath, holder.uploadIv);
		// The ratio is rounded half-even to two decimals and then divided by 0.01 into a whole
		// percent, so 1234 of 5000 gives 0.25 and then 25; a fileSize of zero makes the divide
		// throw ArithmeticException.
		if(uploadImage.uploadedLength > 0) {
			BigDecimal uploaded = new BigDecimal(uploadImage.uploadedLength);
			BigDecimal total = new BigDecimal(uploadImage.fileSize);
			BigDecimal ratio = uploaded.divide(total, 2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal percent = ratio.divide(new BigDecimal(0.01), 0, BigDecimal.ROUND_HALF_EVEN);
			int curPercent = percent.intValue();
			holder.mProgressBar.setProgress(curPercent);
		} else {
			holder.mProgressBar.setProgress(0);
		}
		// The listener is replaced on every bind so that a recycled row deletes its current entry.
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteUploadImage(uploadImage);
			}
		});
		return convertView;
	}
	
	/**
	 * The entry is removed from the list and the view is refreshed before UploadService is told,
	 * so the row disappears at once whatever the service then does.
	 */
	private void deleteUploadImage(UploadImage uploadImage) {
		mUploadingImageList.remove(uploadImage);
		notifyDataSetChanged();
		UploadService.getInstance().deleteUploadImage(uploadImage);
	}
	
	static class ViewHolder {
		ImageView uploadIv;
		ProgressBar mProgressBar;
		Button deleteBtn;
	}
}
