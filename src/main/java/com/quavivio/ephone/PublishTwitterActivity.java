/*
 * Composes a short post and publishes it through the bound ServiceAdapter, with location, sharing
 * targets and group options supplied by four child fragments. onCreate reads the coordinates from
 * the app's current location once, then addBtnEvent installs the fragments in a single
 * transaction. Choosing a group hides the sharing fragment and clears its list, clearing the group
 * shows it again, and the group id is passed to the send-option fragment. Text returned from other
 * screens is appended in onActivityResult, and callback closes the dialog when the publish reply
 * arrives.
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
import com.quavivio.ephone.fragment.BMapMyLocationFragment;
import com.quavivio.ephone.fragment.SendOptionFragment;
import com.quavivio.ephone.fragment.SmileyFragment;
import com.quavivio.ephone.fragment.WeiboBindFragment;
import com.quavivio.ephone.fragment.WeiboQunFragment;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.UiCommon;

import java.util.ArrayList;

public class PublishTwitterActivity extends ExFragmentActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener,
		WeiboBindFragment.OnWeiboShareSelectedListener,
		WeiboQunFragment.OnWeiboQunClickListener,
		SmileyFragment.OnSendClickListener {
	private Button backBtn;
	private Button sendBtn;
	private ImageView userIv;
	private EditText contentEt;
	private WeiboBindFragment weiboBindFragment;
	private BMapMyLocationFragment bMapMyLocationFragment;
	private WeiboQunFragment weiboQunFragment;
	private SendOptionFragment sendOptionFragment;
	private FragmentTransaction fragmentTransaction;

	private IMImageDownloader imageDownloader;
	private ServiceAdapter mServiceAdapter;
	private ProgressDialog mProgressDialog;

	private ArrayList<AccessToken> weiboBindList;

	private int source = 11;
	private String ttype = "S";
	private int qid;
	private int stype = 0;
	private String loctype = "GPS";
	private double longitude;
	private double latitude;
	/**
	 * extend is never assigned here, so publishTwitter receives null.
	 */
	private String extend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_twitter);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		imageDownloader = new IMImageDownloader(0);
		fragmentTransaction = getSupportFragmentManager().beginTransaction();

		// Plain degrees read once at creation; 0 when no location is known.
		longitude = (EPhoneApp.currentLocation == null ? 0
				: EPhoneApp.currentLocation.getLongitude());
		latitude = (EPhoneApp.currentLocation == null ? 0
				: EPhoneApp.currentLocation.getLatitude());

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

		// An insertion that would push the measured length past 140 is dropped whole, with a
		// toast, as in the other publish screens.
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
					Toast.makeText(PublishTwitterActivity.this,
							"输入字符超出140个长度", Toast.LENGTH_SHORT).show();
					source = "";
				}
				return source;
			}
		} });

		weiboBindFragment = new WeiboBindFragment();
		bMapMyLocationFragment = new BMapMyLocationFragment();
		weiboQunFragment = new WeiboQunFragment();
		sendOptionFragment = new SendOptionFragment();
		// The send-option fragment is handed the edit box before it is attached.
		sendOptionFragment.setInputField(contentEt);

		// replace clears whatever a container holds, including fragments restored after
		// recreation, so each container ends up with the instances created here.
		fragmentTransaction.replace(R.id.weiboBindContainer, weiboBindFragment);
		fragmentTransaction.replace(R.id.bmapContainer, bMapMyLocationFragment);
		fragmentTransaction.replace(R.id.weiboQunlay, weiboQunFragment);
		fragmentTransaction.replace(R.id.sendOptionContainer, sendOptionFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == backBtn.getId()) {
			finish();
		} else if (id == sendBtn.getId()) {
			String content = contentEt.getText().toString();
			// Whitespace-only content counts as empty, so no request is sent and no dialog is
			// shown.
			if (content == null || "".equals(content.trim())) {
				Toast.makeText(PublishTwitterActivity.this, "微博内容不得为空！",
						Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog = ProgressDialog.show(this, "", "发布微博中...",
						true, false, null);
				mServiceAdapter.publishTwitter(EPhoneApp.uid, qid, source,
						ttype, UiCommon.INSTANCE.getPTypeStr(weiboBindList),
						content, stype, loctype, longitude, latitude, extend);
			}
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
				if (result.requestType == 1027) {
					mProgressDialog.dismiss();

					if (result.obj != null) {
						Twitter twitter = (Twitter) result.obj;
						Toast.makeText(this, "发表微博成功", Toast.LENGTH_SHORT).show();
						// Finishes without setting a result intent.
						finish();
					} else {
						Toast.makeText(this, "发表微博失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For both request codes data is read without a null check, and the returned text is
		// appended at the end of the box: 1012 reads the TAG extra, 1013 the SELECT extra.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1012) {
				String tag = data.getStringExtra("TAG");
				contentEt.append(tag);
			} else if (requestCode == 1013) {
				String name = data.getStringExtra("SELECT");
				contentEt.append(name);
			}
		}
	}

	@Override
	public void serviceReady() {
	}

	@Override
	public void onWeiboShareSelected(ArrayList<AccessToken> weiboBindList) {
		this.weiboBindList = weiboBindList;
	}

	@Override
	public void onWeiboQunClick(WeiboQun weiboQun) {
		if (weiboQun != null && weiboQun.isSelected) {
			this.qid = weiboQun.id;
			// Each change needs a fresh transaction, since the field's earlier one is already
			// committed.
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.hide(weiboBindFragment);
			fragmentTransaction.commit();
			// Clearing the list means a group post is sent without sharing targets.
			this.weiboBindList = null;
		} else {
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.show(weiboBindFragment);
			fragmentTransaction.commit();
			// weiboBindList stays null after a group was chosen until the sharing fragment reports
			// again.
			this.qid = 0;
		}
		// The group id goes to the fragment as a string, "0" when no group is chosen.
		sendOptionFragment.setQid(String.valueOf(this.qid));
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

	@Override
	public void onSendClick(String smileyContentStr) {
	}
}
