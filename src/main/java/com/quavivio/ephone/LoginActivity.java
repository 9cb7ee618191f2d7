/*
 * Runs the login screen, which offers three ways in: a username and password, a one-tap
 * registration, or a Sina or Tencent weibo authorization. Each way sends a request through the
 * ServiceAdapter and shows a progress dialog held in `dialog`. The adapter is bound in onCreate
 * and unbound in onDestroy. Replies come back through callback, which picks a branch by
 * result.requestType and dismisses that dialog. On success the branch fills the static EPhoneApp
 * user fields, tries a location upload, saves the last user, sets RESULT_OK and finishes. On the
 * weibo path, onActivityResult must store the token in `at` before the 1056 reply arrives, because
 * that reply saves it.
 */
package com.quavivio.ephone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.bean.AccessToken;
import com.quavivio.ephone.db.WeiboDatabaseImpl;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.parse.UserJSONResponse;
import com.quavivio.ephone.parse.WebregistJSONResponse;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.weibo.SinaAuthorizeActivity;
import com.quavivio.ephone.weibo.TencentAuthorizeActivity;

public class LoginActivity extends ExActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {

    protected static final String TAG = "LoginActivity";

    private EditText usernameField;
    private EditText passwordField;

    private Button loginBtn;
    private Button registBtn;
    private Button backBtn;

    private LinearLayout sinaLogin;
    private LinearLayout tencentLogin;

    private Dialog dialog;

    private String testPhoneNum = "1380566";

    private ServiceAdapter mServiceAdapter;

    /**
     * These hold the last values submitted. The 1001 reply reads `password` back to store it,
     * since the saved password is not taken from the response.
     */
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        initLayout();


        // The activity passes itself as both context and callback, so every reply lands in
        // callback. serviceReady does nothing, so nothing waits for the bind; uploadMyPlace checks
        // isServiceReady itself.
        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();
    }

    private void initLayout() {
        usernameField = (EditText) findViewById(R.id.username_edit);
        passwordField = (EditText) findViewById(R.id.password_edit);

        // A hardware Enter submits the form. Only ACTION_DOWN is handled so the matching key-up
        // does not call login a second time, and returning true consumes the key.
        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "keycode = " + keyCode + ", event = " + event.getAction());
                boolean ret = false;
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    login();// 处理事件
                    ret = true;
                }

                return ret;
            }
        });

        // A soft keyboard's Done action also submits. Other actions return false and keep their
        // default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    login();
                    ret = true;
                    break;
                }
                return ret;
            }
        });

        loginBtn = (Button) findViewById(R.id.sign_in_button);
        backBtn = (Button) findViewById(R.id.back_button);

        loginBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        registBtn = (Button) findViewById(R.id.register_button);
        registBtn.setOnClickListener(this);

        sinaLogin = (LinearLayout) findViewById(R.id.sinaLogin);
        tencentLogin = (LinearLayout) findViewById(R.id.tencentLogin);
        sinaLogin.setOnClickListener(this);
        tencentLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both weibo options use request code 20. onActivityResult tells them apart by the
        // WEIBO_BIND_TYPE extra, not by the code.
        if (v.getId() == R.id.sign_in_button) {
            login();
        } else if (v.getId() == R.id.register_button) {
            regist();
        } else if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.sinaLogin) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, SinaAuthorizeActivity.class);
            startActivityForResult(intent, 20);
        } else if (v.getId() == R.id.tencentLogin) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, TencentAuthorizeActivity.class);
            startActivityForResult(intent, 20);
        }
    }

    /**
     * The username is checked before the password, so at most one toast and one shake appear per
     * attempt. isEmpty passes whitespace, so " " counts as a filled field.
     */
    private void login() {
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();
        if (isEmpty(username)) {
            Toast.makeText(LoginActivity.this, R.string.msg_login_error_name, Toast.LENGTH_SHORT).show();
            Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
            usernameField.startAnimation(shake);
        } else if (isEmpty(password)) {
            Toast.makeText(LoginActivity.this, R.string.msg_login_error_password, Toast.LENGTH_SHORT).show();
            Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
            passwordField.startAnimation(shake);
        } else {
            // The request goes out before the dialog is shown. The dialog is cancelable, but
            // callback still calls dismiss on it when the reply arrives.
            mServiceAdapter.webLogin(username, password);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

            dialog = ProgressDialog.show(this, "", "正在登录. 请稍候...", true);
            dialog.setCancelable(true);
            dialog.show();
        }

    }

    /**
     * Registration needs no input. The server's reply supplies the new account, which case 1002
     * logs in with.
     */
    private void regist() {
        mServiceAdapter.webRegist();
        dialog = ProgressDialog.show(this, "", "正在注册. 请稍候...", true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Only null or length 0 counts as empty, e.g. "" gives true and " " gives false.
     */
    private boolean isEmpty(String target) {
        return (target == null || target.length() == 0);
    }

    @Override
    protected void onDestroy() {
        // This releases the binding made in onCreate.
        mServiceAdapter.doUnbindService();
        mServiceAdapter = null;

        super.onDestroy();
    }

    @Override
    public void callback(int messageId, Result result) {
        // A null result is ignored, and any open progress dialog stays up.
        if (result == null) {
            return;
        }
        try {
            // An arg2 of -1 is treated as a network failure for every request type. It is checked
            // before the switch, so no branch sees it.
            if (result.arg2 == -1) {
                dialog.dismiss();
                Toast.makeText(LoginActivity.this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            switch (result.requestType) {
            // 1001 is the account login reply. The saved password is the one sent, not taken from
            // the response.
            case 1001:
                dialog.dismiss();

                if (result.obj != null) {
                    UserJSONResponse resp = (UserJSONResponse) result.obj;
                    if (resp.isSuccess()) {
                        Toast.makeText(LoginActivity.this, "登录成功", 2000).show();

                        // These static fields are what other screens read; MenuActivity decides
                        // whether the user is logged in from EPhoneApp.me and nickname.
                        EPhoneApp.uid = resp.getUser().uid;
                        EPhoneApp.nickname = resp.getUser().userName;
                        EPhoneApp.password = password;
                        EPhoneApp.me = resp.getUser();
                        EPhoneApp.me.password = password;
                        // The upload silently does nothing if the service is not ready or no
                        // location is known.
                        uploadMyPlace(EPhoneApp.currentLocation);

                        CommonUtil.saveLastLoginedUser(EPhoneApp.me, LoginActivity.this);

                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, resp.getMsg(), 2000).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败", 2000).show();
                }
                break;
            // 1002 is the registration reply. On success the progress dialog is left open, and the
            // 1001 reply of the login started from the OK button dismisses it.
            case 1002:

                if (result.obj != null) {
                    WebregistJSONResponse resp = (WebregistJSONResponse) result.obj;
                    if (resp.isSuccess()) {
                        // The final copy lets the OK-button listener, which runs later, reach the
                        // new account. That listener logs in with user.uid and user.password.
                        final User user = resp.getUser();
                        new AlertDialog.Builder(LoginActivity.this).setTitle("注册成功").setMessage("账号：" + user.uid + " \n密码：666666")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        password = user.password;
                                        mServiceAdapter.webLogin(user.uid, password);
                                    }
                                }).create().show();
                    } else {
                        dialog.dismiss();
                        Toast.makeText(LoginActivity.this, "注册失败", 2000).show();
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(LoginActivity.this, "注册失败", 2000).show();
                }
                break;
            // 1056 is the weibo login reply. A successful bean.User is converted to the parse User
            // type through UiCommon before the same static fields as in 1001 are filled.
            case 1056:
                dialog.dismiss();

                if (result.obj != null) {
                    com.quavivio.ephone.bean.User bUser = (com.quavivio.ephone.bean.User) result.obj;
                    if (bUser.success) {
                        User pUser = UiCommon.INSTANCE.convertBUser2PUser(bUser);
                        EPhoneApp.uid = pUser.uid;
                        EPhoneApp.nickname = pUser.userName;
                        EPhoneApp.me = pUser;

                        uploadMyPlace(EPhoneApp.currentLocation);

                        // AccessToken 有效期（秒数）
                        at.userID = EPhoneApp.uid;
                        at.expiresIn = at.expiresIn2;
                        WeiboDatabaseImpl databaseImpl = new WeiboDatabaseImpl(LoginActivity.this);
                        databaseImpl.addAccessToken(at);

                        CommonUtil.saveLastLoginedUser(EPhoneApp.me, LoginActivity.this);

                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A false success flag shows a toast. A null obj leaves only the dismissed
                        // dialog.
                        Toast.makeText(LoginActivity.this, "登录失败", 2000).show();
                    }
                }
                break;
            }
        } catch (Exception e) {
            // Any exception while handling a reply, such as a failed cast of result.obj, is
            // printed and swallowed, so the activity stays open.
            e.printStackTrace();
        }

    }

    /**
     * Both guards are needed: the service must be bound, and both a location and a uid must exist.
     */
    private void uploadMyPlace(Location location) {
        if (mServiceAdapter.isServiceReady()) {
            if (location != null && EPhoneApp.uid != null) {
                mServiceAdapter.uploadGPSAndLBS(EPhoneApp.uid, location);
            }
        }
    }

    @Override
    public void serviceReady() {

    }

    /**
     * Set in onActivityResult and read by the 1056 branch of callback.
     */
    private AccessToken at;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed authorization returns quietly, and no dialog is opened.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        case 20:
            // A missing success extra defaults to false, so nothing is sent.
            boolean succ = data.getBooleanExtra("com.quavivio.ephone.WEIBO_BIND_SUCCESS", false);
            if (succ) {
                String type = data.getStringExtra("com.quavivio.ephone.WEIBO_BIND_TYPE");
                at = (AccessToken) data.getSerializableExtra("com.quavivio.ephone.WEIBO_BIND_TOKEN");

                dialog = ProgressDialog.show(this, "", "正在登录. 请稍候...", true);
                dialog.setCancelable(true);
                dialog.show();

                // "S" sends the token's uid, while "Q" sends its openId, as the weibo user id.
                if (type.equals("S")) {
                    mServiceAdapter.weiboLogin("Android", at.accessToken, "S", at.uid, "", at.expiresIn);
                } else if (type.equals("Q")) {
                    mServiceAdapter.weiboLogin("Android", at.accessToken, "Q", at.openId, "", at.expiresIn);
                }
            }
            break;
        }
    }

}
