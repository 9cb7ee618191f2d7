/*
 * Edits the user's signature. The field starts with the current signature, and Send posts it with
 * the rest of the profile unchanged. On success the value is stored in EPhoneApp.me, returned to
 * the caller, and the screen closes. Input stays disabled from sending until a reply or a network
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

public class ModifySignatureActivity extends ExActivity implements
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
		setContentView(R.layout.activity_modify_signature);

		initLayout();
		// The unchanged check in onClick compares against this same value.
		content.setText(EPhoneApp.me.signature);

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
			// Unlike the account and nickname screens, an empty signature is sent as long as it
			// differs from the current one.
			if (input != null && !input.equals(EPhoneApp.me.signature)) {
				sendBtn.setEnabled(false);
				content.setEnabled(false);
				// The signature goes in the fifth position; every other field is resent from
				// EPhoneApp.me.
				mServiceAdapter.modifyMyInfo(EPhoneApp.uid,
						EPhoneApp.me.userName, EPhoneApp.me.account,
						EPhoneApp.me.sex, input, EPhoneApp.me.email);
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
				// Any 1032 reply re-enables input; on failure the screen stays open for another
				// try.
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
							Toast.makeText(this, "修改个性签名失败",
									Toast.LENGTH_SHORT).show();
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
		// Reads the field again rather than the sent value; input is disabled while the request is
		// pending, so both match.
		EPhoneApp.me.signature = content.getText().toString();
		// 回传数据
		Intent i = new Intent();
		i.putExtra("com.quavivio.ephone.USER_SIGN", content.getText().toString());
		setResult(Activity.RESULT_OK, i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceAdapter != null) {
			// Set to null so a repeated onDestroy does not unbind twice.
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
}
