/*
 * Shows one photo passed in the intent, fetches its full bitmap through a bound ServiceAdapter,
 * and lets the user copy the photo's cached file into the public DCIM folder. onCreate reads the
 * photo, binds the adapter and derives a key from the photo's path. When serviceReady is called it
 * requests the image by that key, and callback either shows the bitmap and reveals the save button
 * or updates the progress bar. A Handler hides the bottom bar five seconds after creation or after
 * the latest tap on the photo. Saving checks storage state and free space, then copies the file on
 * a background CopyTask and reports the outcome with a toast.
 */
package com.quavivio.ephone;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * show detailed photo and let the user save it
 */
public class PhotoDetailActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
	private static final String TAG = "PhotoViewerActivity";
	private ImageView photoView;
	private ProgressBar progress;
	private ServiceAdapter mServiceAdapter;
	private ImageButton returnBtn;
	private ImageButton saveBtn;
	private View bottomBar;
	private Microblog photo;

	private int width;
	private int height;

	/**
	 * Used twice: to request the image from the service, and to look up the cached file path when
	 * saving.
	 */
	private String key;
	private String photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_detail);

		initLayout();

		photo = (Microblog) getIntent().getSerializableExtra("com.quavivio.ephone.CLICKED_PHOTO");

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		
		// Message what=0 is the same code onClick removes, so a tap on the photo can cancel and
		// restart this countdown.
		handler.sendEmptyMessageDelayed(0, 5000);
		
		key = Microblog.processURL(photo.getPath(), "");
	}

	private void initLayout() {
		photoView = (ImageView) findViewById(R.id.photo);
		photoView.setOnClickListener(this);
		progress = (ProgressBar) findViewById(R.id.progress);
		
		ViewTreeObserver viewTreeObserver = photoView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					width = photoView.getWidth();
					height = photoView.getHeight();
				}
			});
		}
		
		returnBtn = (ImageButton) findViewById(R.id.returnBtn);
		returnBtn.setOnClickListener(this);
		
		saveBtn = (ImageButton) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(this);
		
		bottomBar = findViewById(R.id.bottomBar);
	}

	@Override
	public void serviceReady() {
		// Without a photo or a non-empty key no request is made, so the progress bar stays hidden
		// and nothing loads.
		if (photo != null && !CommonUtil.isEmptyString(key)) {
			progress.setVisibility(View.VISIBLE);
			mServiceAdapter.getImageByURL(key, true);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			switch (result.requestType) {
			// This result type carries the downloaded Bitmap in result.obj. Storing it on photo
			// lets onDestroy recycle it, and the save button appears only after an image has
			// arrived.
			case 1015:
				if (result.obj != null) {
					photo.setBitmap((Bitmap) result.obj);

					photoView.setImageBitmap(photo.getBitmap());
					progress.setVisibility(View.GONE);
					saveBtn.setVisibility(View.VISIBLE);
				} else {
					// On a null bitmap the progress bar stays visible and the save button stays
					// hidden.
					Toast.makeText(this, "下载图片失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1016:
				// The payload's string form must parse as an int; anything else throws
				// NumberFormatException here.
				progress.setProgress(Integer.parseInt(result.obj.toString()));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the bitmap's pixel memory before the service is unbound; the view is not drawn
		// again once the activity is destroyed.
		if (photo.getBitmap() != null)
			photo.getBitmap().recycle();

		mServiceAdapter.doUnbindService();
	
		super.onDestroy();
	}

	// hides the bottom bar once the delay has passed
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// Any message hides the bar; msg.what is not checked.
	    	bottomBar.setVisibility(View.GONE);
	    }
	 };
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo:
			bottomBar.setVisibility(View.VISIBLE);
			// Removing the pending message before posting a new one restarts the five seconds, so
			// the bar hides five seconds after the latest tap, not the first.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 5000);
			
			break;
		case R.id.returnBtn:
			finish();
			break;
		case R.id.saveBtn:
            boolean isSDCardOK = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDCardOK) {
            	
            	try {
	        		File extdir = Environment.getExternalStorageDirectory();  
	    	        StatFs stats = new StatFs(extdir.getAbsolutePath());  
	    	        // The cast to long comes before the multiply to avoid int overflow: 2,000,000
	    	        // blocks × 4096 bytes = 8,192,000,000, which exceeds Integer.MAX_VALUE.
	    	        long availableBytes = (long) stats.getAvailableBlocks() * stats.getBlockSize();
	
	        		photoFile = EPhoneApp.imageCache1.getFilePathFromCache(key);
	        		File file = new File(photoFile);
	        		// File.length is 0 for a file that does not exist, so a missing cache file
	        		// passes this check and the copy then reports failure.
	        		if(file.length() > availableBytes){
	        			Toast.makeText(this, "SD卡空间不足",Toast.LENGTH_SHORT).show();
	        			// Leaves the switch, so no copy starts.
	        			break;
	        		}
	        		
		        	String pathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		        	
		        	Toast.makeText(this, "正在保存图片...", Toast.LENGTH_SHORT).show();
		        	// The millisecond timestamp keeps each save's name distinct, so earlier saves
		        	// are not overwritten.
		        	new CopyTask().execute(photoFile,pathName + File.separator + new Date().getTime()+ "_dl.jpg");
	        	} catch (Exception e) {
	        		e.printStackTrace();
					Toast.makeText(this, "保存图片出错!", Toast.LENGTH_SHORT).show();
	        	}
            }else{
            	Toast.makeText(this, "请检查你的SD卡是否可用", Toast.LENGTH_SHORT).show();
            }
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Expects exactly two parameters: the source path first, then the destination path.
	 */
	public class CopyTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String path = params[0];
			String dest = params[1];
			return copyFile(path, dest);
		}
		
		/**
		 * Copies in 1024-byte chunks until read returns -1, and returns true only if the loop
		 * finished and both closes succeeded.
		 */
		public boolean copyFile(String path, String dest) {
			boolean successed = false;
			boolean copied = false;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(path));
				// false truncates any existing file at dest instead of appending.
				bos = new BufferedOutputStream(new FileOutputStream(dest, false));
				byte[] buf = new byte[1024];
				int len;
				while ((len = bis.read(buf)) != -1) {
				    bos.write(buf, 0, len);
				}
				// Set only after the loop ends, so an IOException mid-copy leaves it false and the
				// partial file counts as failed.
				copied = true;
			} catch (IOException e) {
			} finally {
				try {
					if (bis != null) bis.close();
					if (bos != null) bos.close();
					// only a copy whose streams closed cleanly counts as saved
					successed = copied;
				} catch (IOException e) {
				}
			}
			return successed;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the toast can be shown here.
			if (result) {
				Toast.makeText(PhotoDetailActivity.this, "图片已保存到你的系统相册中", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PhotoDetailActivity.this, "图片保存失败!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
