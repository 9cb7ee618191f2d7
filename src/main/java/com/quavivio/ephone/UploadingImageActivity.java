/*
 * Shows the current user's pending image uploads in a list and keeps it in step with
 * UploadService. onCreate builds the views and registers the activity as the service's listener,
 * then an AsyncTask reads the stored uploads off the main thread and fills the list the adapter
 * wraps. Listener callbacks only post a Message; mHandler then replaces or removes the entry with
 * the same mediaFilePath and refreshes the adapter.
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

import com.quavivio.ephone.adapter.UploadingImageListAdapter;
import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.db.UploadImageDatabaseImpl;
import com.quavivio.ephone.service.UploadService;

import java.util.ArrayList;

public class UploadingImageActivity extends ExActivity implements UploadService.UploadTaskListener{
	private static final String TAG = "UploadingImageActivity";
	private static final int MSG_UPDATE_PROCESS = 0x1001;
	private static final int MSG_FINISH_UPLOAD_IMAGE = 0x1002;
	private ArrayList<UploadImage> uploadingImageList;
	
	private UploadImageDatabaseImpl databaseImpl;
	private Button backBtn;
	private UploadingImageListAdapter uploadingListAdapter;
	private ListView uploadingListView;
	private ProgressBar progress;
	
	/**
	 * Created with the activity, so it runs on the main thread; every change to uploadingImageList
	 * and the adapter goes through here.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_UPDATE_PROCESS){
				UploadImage ui = (UploadImage)msg.obj;
				int len = uploadingImageList.size();
				// Only the first entry with an equal mediaFilePath is touched; an update with no
				// match, such as one arriving before the initial load fills the list, is dropped.
				for(int i=0;i<len;i++){
					if(uploadingImageList.get(i).mediaFilePath.equals(ui.mediaFilePath)){
						uploadingImageList.set(i, ui);
						uploadingListAdapter.notifyDataSetChanged();
						return;
					}
				}
			}else if(msg.what == MSG_FINISH_UPLOAD_IMAGE){
				UploadImage ui = (UploadImage)msg.obj;
				int len = uploadingImageList.size();
				for(int i=0;i<len;i++){
					if(uploadingImageList.get(i).mediaFilePath.equals(ui.mediaFilePath)){
						// Removing inside the indexed loop works only because the method returns
						// at once, so len is never used on the shortened list.
						uploadingImageList.remove(i);

						uploadingListAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploading_image);
		
		addBtnEvent();
		
		// Must follow addBtnEvent, which creates databaseImpl and the list this task reads and
		// fills.
		new InitUploadingDatabaseTask().execute((Void)null);
	}

    private class InitUploadingDatabaseTask extends AsyncTask<Void, Void, UploadImage[]> {
        @Override
        protected UploadImage[] doInBackground(Void... params) {

        	return databaseImpl.queryUploadImages(EPhoneApp.uid, 0);
        }

        @Override
        protected void onPostExecute(UploadImage[] result) {
        	// A null result leaves the list empty, but the spinner is still hidden below.
        	if(result!=null) {
        		for(UploadImage ui:result) {
        			uploadingImageList.add(ui);
        		}
        		
        		uploadingListAdapter.notifyDataSetChanged();
        	}
        	
        	progress.setVisibility(View.GONE);
        }
    }

	private void addBtnEvent(){
		UploadService.getInstance().setUploadTaskListener(this);
		databaseImpl = new UploadImageDatabaseImpl(this);
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		progress = (ProgressBar)findViewById(R.id.progress);
		uploadingListView = (ListView)findViewById(R.id.uploadingListView);
		uploadingListView.setDividerHeight(0);
		uploadingImageList = new ArrayList<UploadImage>();
		uploadingListAdapter = new UploadingImageListAdapter(this,uploadingImageList);
		uploadingListView.setAdapter(uploadingListAdapter);
	}

	@Override
	public void updateProcess(UploadImage ui) {
		Log.d(TAG, "updateProcess");
		if(ui!=null){
			// The pooled Message is already targeted at mHandler, so sendToTarget queues it for
			// the main thread.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_PROCESS;
			msg.obj = ui;
			msg.sendToTarget();
		}
	}

	@Override
	public void deleteUploadImage() {
		Log.i(TAG, "deleteUploadImage()");
	}

	@Override
	public void finishUploadImage(UploadImage ui) {
		Log.d(TAG, "finishUploadImage()");
		if(ui!=null){
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_FINISH_UPLOAD_IMAGE;
			msg.obj = ui;
			msg.sendToTarget();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the listener stops the service from posting updates for an activity that is
		// gone.
		UploadService.getInstance().setUploadTaskListener(null);
		EPhoneApp.imageCache.clearCaches();
		super.onDestroy();
	}
}
