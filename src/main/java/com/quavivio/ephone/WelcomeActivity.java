/*
 * Shows a full-screen welcome with the app version while the background service binds, then hands
 * off to the next screen. When the service reports ready, it asks for a version check and runs
 * loadUserTask once. For a signed-in user, that task refreshes and saves the profile, loads unread
 * counts into EPhoneApp, asks the service to show them and uploads the current location. The task
 * then scans offline maps and opens MainActivity or GuidePageActivity before finishing. Service
 * callbacks and offline-map events are ignored.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mapapi.MKOfflineMap;
import com.baidu.mapapi.MKOfflineMapListener;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.parse.UserJSONResponse;
import com.quavivio.ephone.service.EPhoneAPIClient;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.SettingUtil;
import com.quavivio.ephone.util.UiCommon;

import java.util.ArrayList;

public class WelcomeActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, MKOfflineMapListener {
	private boolean isFirstEnter = true;
	private static final String TAG = "WelcomeActivity";
	private ServiceAdapter mServiceAdapter;
	private View progress;
	private ArrayList<User> usersList;
	private TextView version;
	private MKOfflineMap mOffline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features such as FEATURE_NO_TITLE must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);

		progress = this.findViewById(R.id.hintProgress);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		version = (TextView) this.findViewById(R.id.version);
		version.setText(CommonUtil.getAppVersionName(this));
		
		// init offline map
		mOffline = new MKOfflineMap();
        // Ties the offline map to the app's map manager; the scan() call in loadUserTask depends
        // on this init.
        mOffline.init(EPhoneApp.mApp.getBMapMan(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (usersList != null) {
			usersList.clear();
			usersList = null;
		}
		// cancel(true) lets the running task skip launching the next screen once this activity is
		// gone.
		if(loadUserTask != null){
		    loadUserTask.cancel(true);
		}
		mServiceAdapter.doUnbindService();
		super.onDestroy();
	}

	@Override
	public void callback(int messageId, Result result) {
	}

	/**
	 * An AsyncTask instance can run only once, so serviceReady must fire at most once per activity
	 * instance.
	 */
	private AsyncTask<Void, Void, Void> loadUserTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
            if (EPhoneApp.me != null) {
                EPhoneAPIClient mEPhoneAPIClient = new EPhoneAPIClient();
                // Only a successful reply that carries a user replaces EPhoneApp.me and the saved
                // last-login user; otherwise the old profile stays.
                UserJSONResponse res = mEPhoneAPIClient.getUserInfo("");
                if (res != null && res.isSuccess() && res.getUser() != null) {
                    EPhoneApp.me = res.getUser();
                    CommonUtil.saveLastLoginedUser(res.getUser(), WelcomeActivity.this);
                }

                SettingUtil util = new SettingUtil(WelcomeActivity.this, EPhoneApp.uid);
                // Index 0 feeds the unread weibo count and index 1 the unread comment count.
                int[] msgCount = util.getUnreadMessagesCount();
                EPhoneApp.newWeiboCount = msgCount[0];
                EPhoneApp.newCommentCount = msgCount[1];

                mServiceAdapter.showUnReadMessage();
                // The location upload is skipped while no current location is known.
                if (EPhoneApp.currentLocation != null) {
                    mServiceAdapter.uploadGPSAndLBS(EPhoneApp.uid, EPhoneApp.currentLocation);
                }
            }
            
            // Runs whether or not a user is signed in, and the count is only logged.
            int offlineMapCount = mOffline.scan();
            Log.d(TAG, "加载了" + offlineMapCount + "个离线地图");
            // Checked once, after all the slow work, so a task cancelled in onDestroy does not
            // start the next screen.
            if (isCancelled()) {
                return null;
            }

            Intent i = new Intent();
            i.setClass(WelcomeActivity.this, UiCommon.INSTANCE.isGuidePageShown() ? MainActivity.class : GuidePageActivity.class);
            // The guide opens instead on the first start. MainActivity opens signed in or not and is asked to check for updates.
            i.putExtra("com.quavivio.ephone.CHECK_VERSION_UPDATES", true);
            WelcomeActivity.this.startActivity(i);
            WelcomeActivity.this.finish();

            return null;
		}
	};

	@Override
	public void serviceReady() {
		Log.d(TAG, "service is ready!");
		// The update check is requested here and is also flagged to MainActivity through the
		// intent extra.
		checkVersionUpdates();
		loadUserTask.execute();
	}

	private void checkVersionUpdates() {
		// Asks for the check only if the adapter reports the service ready.
		if (mServiceAdapter.isServiceReady())
			mServiceAdapter.checkVersionUpdates();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back opens NothingActivity with CLEAR_TOP and CloseAll=true, which clears any activities
		// above an existing instance of it in the task; what happens next is up to that activity.
		Intent it = new Intent(this, NothingActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("CloseAll", true);
		startActivity(it);
		finish();
	}

    @Override
    public void onGetOfflineMapState(int type, int state) {
    }
}
