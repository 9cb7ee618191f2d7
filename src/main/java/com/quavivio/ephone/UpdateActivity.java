/*
 * Shows an upgrade dialog built from the VersionUpdatesJSONResponse passed as the resp extra, and
 * starts the new version's download through the bound service. The layout is inflated into the
 * dialog rather than set as content, and each button or a cancel finishes the activity without a
 * transition. Upgrade downloads at once when the service is ready; otherwise mPendingDownloadUrl
 * holds the URL until serviceReady runs it.
 */
package com.quavivio.ephone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.ephone.parse.VersionUpdatesJSONResponse;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.UiCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateActivity extends ExActivity implements
		ServiceAdapter.ServiceAdapterCallback {
	private ServiceAdapter mServiceAdapter;
	private TextView versionTv;
	private TextView timeTv;
	private TextView descriptionTv;
	/**
	 * Non-null only between an early upgrade click and serviceReady; cleared once used so the
	 * download starts once.
	 */
	private String mPendingDownloadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		final VersionUpdatesJSONResponse resp = (VersionUpdatesJSONResponse) getIntent()
				.getSerializableExtra("resp");
		View layout = getLayoutInflater().inflate(
				R.layout.activity_update, null);
		versionTv = (TextView) layout.findViewById(R.id.versionTv);
		timeTv = (TextView) layout.findViewById(R.id.timeTv);
		descriptionTv = (TextView) layout.findViewById(R.id.descriptionTv);
		// Without resp the three labels are left as inflated.
		if(resp!=null){
			versionTv.setText("名称：手机在线 " + resp.latest_version);
			timeTv.setText("更新时间："
					+ new SimpleDateFormat("yyyy年MM月dd日").format(new Date(
							resp.latest_time)));
			descriptionTv.setText("版本描述：" + resp.description);
		}
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle("发现新版本，是否要升级？").setView(layout)
				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download starts only once the service is bound. Before that, this
						// click is remembered and the download starts in serviceReady().
						if (mServiceAdapter.isServiceReady()) {
							dialog.dismiss();
							mServiceAdapter.downloadNewVersion(resp.download_url);
							finish();
							overridePendingTransition(0, 0);
						} else {
							mPendingDownloadUrl = resp.download_url;
						}

					}
				}).setNeutralButton("暂不升级", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral button also records through UiCommon that no upgrade is
						// wanted before closing.
						UiCommon.INSTANCE.updateIsUpgrade(false);
						dialog.dismiss();
						finish();
						overridePendingTransition(0, 0);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						overridePendingTransition(0, 0);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
						overridePendingTransition(0, 0);
					}
				}).create();
		ad.show();
	}

	@Override
	protected void onDestroy() {
		// Unbinds the service bound in onCreate.
		if (null != mServiceAdapter) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

	@Override
	public void callback(int messageId, Result result) {

	}

	@Override
	public void serviceReady() {
		// Runs the download for an upgrade click made before binding, then closes the same way as
		// the ready path.
		if (mPendingDownloadUrl != null) {
			mServiceAdapter.downloadNewVersion(mPendingDownloadUrl);
			mPendingDownloadUrl = null;
			finish();
			overridePendingTransition(0, 0);
		}
	}

}
