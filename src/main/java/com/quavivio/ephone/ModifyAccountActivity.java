/*
 * Edits the user's account name. The field starts with the current account, and Send posts it
 * along with the other profile fields unchanged. A successful reply stores the value in
 * EPhoneApp.me and returns it to the caller as a result. The button and field stay disabled from
 * sending until a reply or a network error arrives.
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

public class ModifyAccountActivity extends ExActivity implements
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
		setContentView(R.layout.activity_modify_account);

		initLayout();
		// The unchanged check in onClick compares against this same value.
		content.setText(EPhoneApp.me.account);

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
			// Sends only a non-empty value that differs from the current account; anything else
			// shows a toast and sends nothing.
			if (!CommonUtil.isEmptyString(input)
					&& !input.equals(EPhoneApp.me.account)) {
				sendBtn.setEnabled(false);
				content.setEnabled(false);
				// modifyMyInfo takes the whole profile, so every field except the account is
				// passed from EPhoneApp.me unchanged.
				mServiceAdapter.modifyMyInfo(EPhoneApp.uid, EPhoneApp.me.userName,
						input, EPhoneApp.me.sex, EPhoneApp.me.signature,
						EPhoneApp.me.email);
			} else {
				Toast.makeText(this, "请输入要修改的账号名称",
						Toast.LENGTH_SHORT).show();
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
				// Any 1032 reply re-enables input; on failure the screen stays open and the toast
				// includes the server's message.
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
							Toast.makeText(this,
									"修改账号失败!" + response.getMsg(),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Nothing is fetched on bind; requests start only from a Send click.
	 */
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
		// Updates the in-memory profile as well as returning the value, so screens that read
		// EPhoneApp.me see the new account.
		EPhoneApp.me.account = content.getText().toString();
		// 回传数据
		Intent i = new Intent();
		i.putExtra("com.quavivio.ephone.USER_ACCOUNT", content.getText()
				.toString());
		setResult(Activity.RESULT_OK, i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set to null so a second onDestroy does not unbind again.
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
}
