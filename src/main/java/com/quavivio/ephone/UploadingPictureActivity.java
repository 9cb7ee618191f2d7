/*
 * Lists the current user's pending picture uploads and updates them as UploadPictureService
 * reports progress and completion. onCreate builds the views and registers this activity as the
 * service's listener before an AsyncTask loads the stored uploads off the main thread. Service
 * callbacks wrap the picture in a Message, and mHandler, on the main thread, replaces the list
 * entry with the same mediaFilePath on progress or removes it on completion before refreshing the
 * adapter. onDestroy unregisters the listener and drops queued messages.
 */
package com.quavivio.ephone;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavivio.ephone.adapter.UploadingPictureListAdapter;
import com.quavivio.ephone.bean.UploadPicture;
import com.quavivio.ephone.db.UploadPictureDatabaseImpl;
import com.quavivio.ephone.service.UploadPictureService;

import java.util.ArrayList;

public class UploadingPictureActivity extends ExActivity implements UploadPictureService.Listener{
	private static final String TAG = "UploadingPictureActivity";
	private static final int MSG_ON_PROGRESS_UPDATE = 0x01;
	private static final int MSG_ON_UPLOAD_COMPLATE = 0x02;
	private ArrayList<UploadPicture> uploadingPictureList;
	
	private UploadPictureDatabaseImpl uploadPictureDatabaseImpl;
	private Button backBtn;
	private UploadingPictureListAdapter uploadingPictureListAdapter;
	private ListView uploadingPictureListView;
	private ProgressBar progress;
	
	/**
	 * Bound to the main thread's Looper because it is built with the activity, so list and adapter
	 * edits stay on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_ON_PROGRESS_UPDATE){
				UploadPicture uploadPicture = (UploadPicture)msg.obj;
				int len = uploadingPictureList.size();
				// Matching stops at the first equal mediaFilePath; a picture not yet in the list,
				// for example before InitTask finishes, is ignored.
				for(int i=0; i<len; i++){
					if(uploadingPictureList.get(i).mediaFilePath.equals(uploadPicture.mediaFilePath)){
						uploadingPictureList.set(i, uploadPicture);
						uploadingPictureListAdapter.notifyDataSetChanged();
						return;
					}
				}
			}else if(msg.what == MSG_ON_UPLOAD_COMPLATE){
				UploadPicture uploadPicture = (UploadPicture)msg.obj;
				int len = uploadingPictureList.size();
				for(int i=0; i<len; i++){
					if(uploadingPictureList.get(i).mediaFilePath.equals(uploadPicture.mediaFilePath)){
						// Safe to remove mid-loop only because the return follows immediately, so
						// the stale len is never reached.
						uploadingPictureList.remove(i);
						uploadingPictureListAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the image screen's layout, so backBtn, progress and uploadingListView resolve
		// from that file.
		setContentView(R.layout.activity_uploading_image);
		
		addBtnEvent();
		
		// Runs after addBtnEvent because doInBackground needs uploadPictureDatabaseImpl and
		// onPostExecute needs the list and adapter.
		new InitTask().execute((Void)null);
	}

    private class InitTask extends AsyncTask<Void, Void, ArrayList<UploadPicture>> {
        @Override
        protected ArrayList<UploadPicture> doInBackground(Void... params) {

        	return uploadPictureDatabaseImpl.queryUploadPictures(EPhoneApp.uid);
        }

        @Override
        protected void onPostExecute(ArrayList<UploadPicture> result) {
        	// With a null result nothing is added, yet the progress spinner is still hidden.
        	if(result!=null) {
        		for(UploadPicture up:result) {
        			uploadingPictureList.add(up);
        		}
        		
        		uploadingPictureListAdapter.notifyDataSetChanged();
        	}
        	
        	progress.setVisibility(View.GONE);
        }
    }

	private void addBtnEvent(){
		// The listener is set before the load, so early callbacks can find an empty list.
		UploadPictureService.getInstance().setListener(this);
		uploadPictureDatabaseImpl = new UploadPictureDatabaseImpl(this);
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		progress = (ProgressBar)findViewById(R.id.progress);
		uploadingPictureListView = (ListView)findViewById(R.id.uploadingListView);
		uploadingPictureListView.setDividerHeight(0);
		uploadingPictureList = new ArrayList<UploadPicture>();
		uploadingPictureListAdapter = new UploadingPictureListAdapter(this,uploadingPictureList);
		uploadingPictureListView.setAdapter(uploadingPictureListAdapter);
	}

	@Override
	public void onProgressUpdate(UploadPicture uploadPicture) {
		Log.d(TAG, "====== onProgressUpdate ======");
		if(uploadPicture!=null){
			// obtainMessage returns a pooled Message whose target is mHandler, letting
			// sendToTarget hand it to the main thread.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_ON_PROGRESS_UPDATE;
			msg.obj = uploadPicture;
			msg.sendToTarget();
		}
	}

	@Override
	public void onUploadComplate(UploadPicture uploadPicture) {
		Log.d(TAG, "====== onUploadComplate ======");
		if(uploadPicture!=null){
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_ON_UPLOAD_COMPLATE;
			msg.obj = uploadPicture;
			msg.sendToTarget();
		}
	}


	@Override
	protected void onDestroy() {
		UploadPictureService.getInstance().setListener(null);
		// Drops progress or completion messages still queued, so none touches the adapter after
		// the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		EPhoneApp.imageCache.clearCaches();
		super.onDestroy();
	}
}
