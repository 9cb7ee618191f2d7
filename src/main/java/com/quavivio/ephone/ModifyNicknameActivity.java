/*
 * Edits the user's nickname. The field starts with the current name, and Send posts it with the
 * rest of the profile unchanged. A successful reply stores the name in EPhoneApp.me, returns it to
 * the caller and closes the screen. Input stays disabled from sending until a reply or a network
 * error arrives.
 */
package com.quavivio.ephone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavivio.ephone.parse.JSONResponse;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;

public class ModifyNicknameActivity extends ExActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
	private EditText content;
	private Button sendBtn;
	private Button backBtn;
	private ServiceAdapter mServiceAdapter;
	private boolean isModifyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_nickname);

		initLayout();
		content.setText(EPhoneApp.me.userName);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	private void initLayout() {
		content = (EditText) findViewById(R.id.content);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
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
			if (!CommonUtil.isEmptyString(input)
					&& !input.equals(EPhoneApp.me.userName)) {
				sendBtn.setEnabled(false);
				content.setEnabled(false);
				// The nickname goes in the userName position; account, sex, signature and email
				// are resent from EPhoneApp.me.
				mServiceAdapter.modifyMyInfo(EPhoneApp.uid, input,
						EPhoneApp.me.account, EPhoneApp.me.sex,
						EPhoneApp.me.signature, EPhoneApp.me.email);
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
				Toast.makeText(this, getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();
			} else {
				switch (result.requestType) {
				// Input is re-enabled on any 1032 reply, success or failure.
				case 1032:
					sendBtn.setEnabled(true);
					content.setEnabled(true);
					if (result.obj != null) {
						JSONResponse response = (JSONResponse) result.obj;
						if (response.isSuccess()) {
							isModifyed = true;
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

	@Override
	public void serviceReady() {

	}

	@Override
	public void onBackPressed() {
		if (isModifyed) {
			setResult();
		}
		super.onBackPressed();
	}

	private void setResult() {
		// Updates the shared profile before returning the value, so later reads of EPhoneApp.me
		// show the new name.
		EPhoneApp.me.userName = content.getText().toString();
		// 回传数据
		Intent i = new Intent();
		i.putExtra("com.quavivio.ephone.USER_NICKNAME", content.getText()
				.toString());
		setResult(Activity.RESULT_OK, i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set to null so a later onDestroy skips the unbind.
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
}
