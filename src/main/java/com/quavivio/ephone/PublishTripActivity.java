/*
 * Collects text about a recorded trip, whose time range and first coordinates arrive as intent
 * extras, and publishes it through the bound ServiceAdapter with the sharing targets and group
 * chosen in two child fragments. The fragments report their choices through onWeiboShareSelected
 * and onWeiboQunClick, which only update fields that are read when send is tapped. The reply comes
 * back in callback, which closes the progress dialog and, on success, returns a result flag to the
 * caller and finishes. The service is bound in onCreate and unbound in onDestroy.
 */
package com.quavivio.ephone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.AccessToken;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.WeiboQun;
import com.quavivio.ephone.fragment.WeiboBindFragment;
import com.quavivio.ephone.fragment.WeiboQunFragment;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.UiCommon;

import java.util.ArrayList;

public class PublishTripActivity extends ExFragmentActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener,
		WeiboBindFragment.OnWeiboShareSelectedListener,
		WeiboQunFragment.OnWeiboQunClickListener {
	private Button backBtn;
	private Button sendBtn;
	private ImageView userIv;
	private EditText contentEt;
	private WeiboBindFragment weiboBindFragment;
	private WeiboQunFragment weiboQunFragment;
	private FragmentTransaction fragmentTransaction;

	private IMImageDownloader imageDownloader;
	private ServiceAdapter mServiceAdapter;
	private ProgressDialog mProgressDialog;

	private ArrayList<AccessToken> weiboBindList;

	/**
	 * These fixed request values are passed unchanged to publishTwitter.
	 */
	private int source = 11;
	private String ttype = "ZJ";
	/**
	 * 0 means no group is chosen; onWeiboQunClick sets it.
	 */
	private int qid;
	private int stype = 0;
	private String loctype = "GPS";
	private double longitude;
	private double latitude;
	private String extend;

	private long from;
	private long to;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_trip);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			from = bundle.getLong("com.quavivio.ephone.TRIP_FROM_TIME");
			to = bundle.getLong("com.quavivio.ephone.TRIP_TO_TIME");
			longitude = bundle.getDouble("com.quavivio.ephone.TRIP_FIRST_LNG");
			latitude = bundle.getDouble("com.quavivio.ephone.TRIP_FIRST_LAT");
			// The time range is packed as "from,to", so 1000 and 2000 give "1000,2000"; without
			// extras extend stays null and both coordinates stay 0.
			extend = from + "," + to;
		}

		mServiceAdapter = new ServiceAdapter(this, this);
		// The binding is released in onDestroy.
		mServiceAdapter.doBindService();

		imageDownloader = new IMImageDownloader(0);
		// The transaction begun here is committed once in addBtnEvent(), unless the fragments were
		// restored. A committed transaction cannot be reused.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();

		addBtnEvent();
	}

	private void addBtnEvent() {
		backBtn = (Button) this.findViewById(R.id.backBtn);
		sendBtn = (Button) this.findViewById(R.id.sendBtn);
		userIv = (ImageView) this.findViewById(R.id.userIv);
		contentEt = (EditText) this.findViewById(R.id.contentEt);

		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		imageDownloader.loadImage(EPhoneApp.me.userPic + "_"
				+ "80x80" + ".jpg", userIv);

		// Same rule with a limit of 140: an insertion that would push the measured length past 140
		// is dropped whole, with a toast.
		contentEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				140) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				int lenOrigin = UiCommon.INSTANCE.getCharacterLength(source
						.toString());
				int lenNew = UiCommon.INSTANCE.getCharacterLength(dest
						.subSequence(0, dstart).toString()
						+ dest.subSequence(dend, dest.length()).toString());
				if (lenOrigin + lenNew > 140) {
					Toast.makeText(PublishTripActivity.this,
							"输入字符超出140个长度", Toast.LENGTH_SHORT).show();
					source = "";
				}
				return source;
			}
		} });

		weiboBindFragment = new WeiboBindFragment();
		weiboQunFragment = new WeiboQunFragment();

		// After recreation the manager has already restored the fragments into their containers,
		// so adding them again would stack duplicates.
		if (getSupportFragmentManager().findFragmentById(R.id.weiboBindContainer) == null) {
			fragmentTransaction.add(R.id.weiboBindContainer, weiboBindFragment);
			fragmentTransaction.add(R.id.weiboQunlay, weiboQunFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == backBtn.getId()) {
			finish();
		} else if (id == sendBtn.getId()) {
			String content = contentEt.getText().toString();
			// Not cancelable, so it stays until callback dismisses it.
			mProgressDialog = ProgressDialog.show(this, "", "分享足迹中...", true,
					false, null);
			// weiboBindList is null until the bind fragment reports a selection; the reply arrives
			// later in callback.
			mServiceAdapter.publishTwitter(EPhoneApp.uid, qid, source, ttype,
					UiCommon.INSTANCE.getPTypeStr(weiboBindList), content,
					stype, loctype, longitude, latitude, extend);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			// An arg2 of -1 is the error path: the dialog is closed and a retry toast is shown.
			if (result.arg2 == -1) {
				mProgressDialog.dismiss();
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				// Only the 1027 reply is handled; replies of other request types leave the dialog
				// open.
				if (result.requestType == 1027) {
					mProgressDialog.dismiss();

					if (result.obj != null) {
						Twitter twitter = (Twitter) result.obj;
						Toast.makeText(this, "分享旅程成功", Toast.LENGTH_SHORT).show();
						Intent resultIntent = new Intent();
						// Lets the caller tell a published trip from a back press, which finishes
						// without a result.
						resultIntent.putExtra("com.quavivio.ephone.PUBLISH_TRIP_SUCCESS", true);
						setResult(RESULT_OK, resultIntent);
						finish();
					} else {
						// On an empty reply the dialog is already closed and the screen stays
						// open, so the user can send again.
						Toast.makeText(this, "分享旅程失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void serviceReady() {
	}

	@Override
	public void onWeiboShareSelected(ArrayList<AccessToken> weiboBindList) {
		// The list is kept as given and read on the next send.
		this.weiboBindList = weiboBindList;
	}

	@Override
	public void onWeiboQunClick(WeiboQun weiboQun) {
		// A null or deselected group resets qid to 0.
		if (weiboQun != null && weiboQun.isSelected) {
			this.qid = weiboQun.id;
		} else {
			this.qid = 0;
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
}
