/*
 * Edits the remark name stored for another user. The User arrives serialized in the intent extras,
 * and Send posts the new remark with that user's id. On success the updated User is put back into
 * the same extras bundle and returned to the caller. The nickname layout is reused, with its hint
 * and title replaced here.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.parse.JSONResponse;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;

public class ModifyRemarkNameActivity extends ExActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
	private EditText content;
	private Button sendBtn;
	private Button backBtn;
	private TextView titleTv;
	private ServiceAdapter mServiceAdapter;
	private boolean isModifyed = false;
	private Bundle bundle;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_nickname);
		bundle = getIntent().getExtras();
		// The extras and this user entry must be present, since both are dereferenced right away.
		user = (User) bundle.getSerializable("com.quavivio.ephone.CLICKED_USER");

		initLayout();
		content.setHint("请输入备注名");
		titleTv.setText("修改备注名");
		content.setText(user.friendRemark);
		// Moves the cursor after the existing remark; skipped when there is none, since length()
		// needs a string.
		if (user.friendRemark != null) {
			content.setSelection(user.friendRemark.length());
		}

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	private void initLayout() {
		content = (EditText) findViewById(R.id.content);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.titleTv);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			if (isModifyed) {
				setResult();
			}
			finish();
			break;
		case R.id.sendBtn:
			String input = content.getText().toString();
			// Any value that differs is sent, including an empty one: with a null friendRemark,
			// empty input still differs and is sent.
			if (!input.equals(user.friendRemark)) {// 需要向服务器发请求设置备注名
				sendBtn.setEnabled(false);
				content.setEnabled(false);
				// updateMemo takes only the other user's id and the new text, not the full
				// profile.
				mServiceAdapter.updateMemo(user.id, input);
			}
			break;

		}

	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			if (result.arg2 == -1) {
				sendBtn.setEnabled(true);
				content.setEnabled(true);
				Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
			} else {
				switch (result.requestType) {
				case 1053:
					sendBtn.setEnabled(true);
					content.setEnabled(true);
					if (result.obj != null) {
						JSONResponse response = (JSONResponse) result.obj;
						if (response.isSuccess()) {
							isModifyed = true;
							// The returned User carries the new remark only after the server
							// confirms it.
							user.friendRemark = content.getText().toString();
							setResult();
							finish();
						} else {
							isModifyed = false;
							Toast.makeText(this, "修改昵称失败", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Nothing is fetched on bind; the only request is sent from onClick.
	 */
	@Override
	public void serviceReady() {}

	@Override
	public void onBackPressed() {
		if (isModifyed) {
			setResult();
		}
		super.onBackPressed();
	}

	private void setResult() {
		// 回传数据
		Intent i = new Intent();
		// Writes the user back into the received extras, so any other extras the caller sent are
		// returned with it.
		bundle.putSerializable("com.quavivio.ephone.CLICKED_USER", user);
		i.putExtras(bundle);
		setResult(Activity.RESULT_OK, i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
}
