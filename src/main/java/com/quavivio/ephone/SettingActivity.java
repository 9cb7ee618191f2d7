/*
 * Settings screen for the signed-in user, built from the global EPhoneApp user state: it shows and
 * edits profile fields, the password, the head picture, the Wi-Fi-only upload switch, update
 * status and weibo bindings, and it handles sign-out. onCreate builds the views, binds a
 * ServiceAdapter and fills the fields from EPhoneApp.me. Server edits go out through the adapter
 * and come back in callback(), keyed by request type. Edits made on other screens return through
 * onActivityResult, keyed by request code. Picked or captured head images are written to a temp
 * file, shown as a thumbnail and uploaded by UploadHeadTask.
 */
package com.quavivio.ephone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.WeiboBind;
import com.quavivio.ephone.db.WeiboDatabaseImpl;
import com.quavivio.ephone.parse.JSONResponse;
import com.quavivio.ephone.parse.UploadHeadJSONResponse;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.parse.VersionUpdatesJSONResponse;
import com.quavivio.ephone.service.EPhoneAPIClient;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.service.UploadPictureService;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.SettingUtil;
import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.weibo.SinaAuthorizeActivity;
import com.quavivio.ephone.weibo.TencentAuthorizeActivity;
import com.quavivio.ephone.widget.HeadImageView;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends ExActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
    
    private static final String TAG = "SettingActivity";

    private TextView account, nickname, remark, password, version;
    private RadioButton maleBtn, femaleBtn;

    private RadioGroup sex;

    /**
     * Set from the download address in a 1030 version-check result when the server reports a newer
     * version; nothing else in this class reads it.
     */
    private String updateURL = "";

    /**
     * Progress view inside whichever dialog was built last (sex or head). UploadHeadTask and the
     * 1032 callback show and hide it, so it points at the current dialog's view.
     */
    private View progress;
    private HeadImageView head;
    /**
     * Holds only the most recently built settings dialog; each builder method replaces it.
     * callback() and onDestroy() dismiss whatever it holds.
     */
    private Dialog dialog;

    /**
     * Sex code ("1" female, "2" male) sent with the last modify request. It is copied into
     * EPhoneApp.me only when the 1032 reply reports success, so a failed request leaves the stored
     * value unchanged.
     */
    private String sexStr;

    /**
     * Most recent head upload. The head dialog's cancel button cancels it if one has been started.
     */
    private UploadHeadTask uploadTask;

    private SettingUtil setting;

    /**
     * Absolute path of tempFile, passed to UploadHeadTask as the file to upload.
     */
    private String mCurrentPhotoPath;

    /**
     * Temp file that receives the picked or captured image. onActivityResult reads it for the
     * thumbnail and the upload.
     */
    private File tempFile;

    private Button signoutBtn, backBtn;
    private CheckBox wifiBox;

    /**
     * New password kept from the dialog until the 1028 reply, so it can be saved into the user
     * record only after the server accepts it.
     */
    private String newpwd;

    private ServiceAdapter mServiceAdapter;
    
    private TextView new_update;

    private LinearLayout sinaWeiboBtn, tencentWeiboBtn, baiduWeiboBtn, kaixinWeiboBtn;
    
    /**
     * Binding type ("S" or "Q") of the pending unbind request. The 1044 callback uses it to pick
     * the token to remove and the button to switch off.
     */
    private String p_type;
    
    /**
     * Non-cancelable progress dialog shown during an unbind. The 1044 callback dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLayout must run before the fields below are filled, because it looks up every view
        // they write to. The service is bound before the user data is read, and server actions
        // only start once serviceReady() attaches the sex listener.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        initLayout();

        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();

        setting = new SettingUtil(this, EPhoneApp.uid);

        account.setText(EPhoneApp.me.account);
        // Sex code "1" checks the female button and "2" checks the male button; any other value
        // leaves both unchecked. The RadioGroup listener is not attached yet, so this setChecked
        // sends no request.
        if ("1".equals(EPhoneApp.me.sex)) {
            femaleBtn.setChecked(true);
        } else if ("2".equals(EPhoneApp.me.sex)) {
            maleBtn.setChecked(true);
        }

        nickname.setText(EPhoneApp.me.userName);
        remark.setText(EPhoneApp.me.signature);
        if (null != EPhoneApp.password) {
            // Each word character (letter, digit or underscore) becomes '*', while other
            // characters stay visible, for example "abc_1!" becomes "*****!".
            password.setText(EPhoneApp.password.replaceAll("\\w", "*"));
        }
        version.setText(CommonUtil.getAppVersionName(this));
        head.setLoadingBitmap(R.drawable.explore_photo_placeholder);
        head.setImageCache(EPhoneApp.imageCache1);
        // Requests the 80x80 variant of the user's head URL. UploadHeadTask evicts the same key
        // after a new upload.
        head.loadImage(User.getHeadURL(EPhoneApp.me.userPic, "80x80"));

        wifiBox.setChecked(setting.isWifiOnly());
        
        new_update.setVisibility(View.VISIBLE);
        
        // updateInfo is checked for null before hasUpdate is read. When no update info has arrived
        // yet, the label says the app is current and shows no icon.
        if (EPhoneApp.mApp.updateInfo != null
                && EPhoneApp.mApp.updateInfo.hasUpdate) {
            new_update.setText("下载最新版本");
            new_update.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.new_update_button, 0, 0, 0);
        } else {
            new_update.setText("已是最新版本");
            new_update.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Maps sex code "1" to the female label and "2" to the male label, with every other value,
     * including null, giving the unknown label. The radio buttons use the same codes.
     */
    private String getSexString(User user) {
        return "1".equals(user.sex) ? "女" : "2".equals(user.sex) ? "男" : "未知";

    }

    private void initLayout() {
        signoutBtn = (Button) findViewById(R.id.signoutBtn);
        backBtn = (Button) findViewById(R.id.back_button);

        signoutBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        wifiBox = (CheckBox) findViewById(R.id.wifi_switch);
        wifiBox.setOnClickListener(this);

        account = (TextView) findViewById(R.id.account);
        nickname = (TextView) findViewById(R.id.nickname);
        sex = (RadioGroup) findViewById(R.id.sex);
        maleBtn = (RadioButton) sex.findViewById(R.id.male);
        femaleBtn = (RadioButton) sex.findViewById(R.id.female);
        remark = (TextView) findViewById(R.id.remark);
        password = (TextView) findViewById(R.id.password);

        findViewById(R.id.setting_item_nickname).setOnClickListener(this);
        findViewById(R.id.setting_item_password).setOnClickListener(this);
        findViewById(R.id.setting_item_sign).setOnClickListener(this);
        findViewById(R.id.setting_item_offline_map).setOnClickListener(this);

        // The account row becomes editable only when the user's uid equals their account string.
        // After a successful 1011 result it is disabled and its button hidden again.
        if (null != EPhoneApp.me && EPhoneApp.me.uid.equals(EPhoneApp.me.account)) {
            findViewById(R.id.setting_item_account).setOnClickListener(this);
            findViewById(R.id.setting_item_account_btn).setVisibility(View.VISIBLE);
        }

        version = (TextView) findViewById(R.id.version);
        new_update = (TextView) findViewById(R.id.new_update);
        new_update.setOnClickListener(this);

        head = (HeadImageView) findViewById(R.id.head);
        findViewById(R.id.setting_item_head).setOnClickListener(this);
        
        baiduWeiboBtn = (LinearLayout) findViewById(R.id.baiduWeiboBtn);
        sinaWeiboBtn = (LinearLayout) findViewById(R.id.sinaWeiboBtn);
        tencentWeiboBtn = (LinearLayout) findViewById(R.id.tencentWeiboBtn);
        kaixinWeiboBtn = (LinearLayout) findViewById(R.id.kaixinWeiboBtn);

        // Each weibo button's background shows whether a binding exists for the current uid. "S"
        // goes with the Sina screens and "Q" with the Tencent screens, and onActivityResult and
        // the 1044 callback switch the backgrounds after each change.
        if (UiCommon.INSTANCE.checkWeiboBind(EPhoneApp.uid, "S")) {
            sinaWeiboBtn.setBackgroundResource(R.drawable.sina_on);
        } else {
            sinaWeiboBtn.setBackgroundResource(R.drawable.sina_off);
        }

        if (UiCommon.INSTANCE.checkWeiboBind(EPhoneApp.uid, "Q")) {
            tencentWeiboBtn.setBackgroundResource(R.drawable.tencen_on);
        } else {
            tencentWeiboBtn.setBackgroundResource(R.drawable.tencen_off);
        }

        baiduWeiboBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(SettingActivity.this, "暂不支持百度微博",
                        Toast.LENGTH_SHORT).show();
            }
        });

        sinaWeiboBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks the binding again at click time rather than relying on the background. A
                // bound account asks to unbind, and an unbound one starts authorization with
                // request code 20.
                if (UiCommon.INSTANCE.checkWeiboBind(EPhoneApp.uid,
                        "S")) {
                    weiboUnbind("S");
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SettingActivity.this,
                            SinaAuthorizeActivity.class);
                    startActivityForResult(intent, 20);
                }

            }
        });

        tencentWeiboBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UiCommon.INSTANCE.checkWeiboBind(EPhoneApp.uid, "Q")) {
                    weiboUnbind("Q");
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SettingActivity.this,
                            TencentAuthorizeActivity.class);
                    startActivityForResult(intent, 20);
                }

            }
        });

        kaixinWeiboBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(SettingActivity.this, "暂不支持开心微博",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            finish();
            break;
        case R.id.signoutBtn:
            // Sign-out cancels unread message notifications through the service, removes the saved
            // login, clears the global uid, user and nickname and empties the in-memory image
            // cache. It then finishes with RESULT_OK so the caller can see that the user left.
            mServiceAdapter.cancelAllUnreadMessage();

            CommonUtil.deleteLastLoginedUser(SettingActivity.this);
            EPhoneApp.uid = null;
            EPhoneApp.me = null;
            EPhoneApp.nickname = null;

            EPhoneApp.imageCache1.clearMemCache();

            SettingActivity.this.setResult(RESULT_OK);
            SettingActivity.this.finish();

            break;
        case R.id.setting_item_head:
            changeHead();
            break;
        case R.id.setting_item_account:
            Intent intent = new Intent(this, ModifyAccountActivity.class);
            startActivityForResult(intent, 1011);
            break;
        case R.id.setting_item_nickname:
            intent = new Intent(this, ModifyNicknameActivity.class);
            startActivityForResult(intent, 1010);
            break;
        case R.id.setting_item_sex:
            changeSex();
            break;
        case R.id.setting_item_sign:
            intent = new Intent(this, ModifySignatureActivity.class);
            startActivityForResult(intent, 1009);
            break;
        case R.id.setting_item_password:
            changePwd();
            break;
        case R.id.setting_item_offline_map:
            startActivity(new Intent(this, OfflineMapActivity.class));
            break;
        case R.id.new_update:
            // The label is disabled before the update dialog opens, and nothing in this class
            // enables it again, so the dialog can be opened only once per screen instance.
            new_update.setEnabled(false);
            UmengUpdateAgent.showUpdateDialog(this, EPhoneApp.mApp.updateInfo);
            break;

        case R.id.wifi_switch:
            // The choice is saved for this uid through SettingUtil and also pushed to the upload
            // service singleton, so uploads that are already running follow it without a restart.
            setting.setWifiOnly(wifiBox.isChecked());
            UploadPictureService.getInstance().setWifiOnly(wifiBox.isChecked());
            break;
        default:
            break;
        }
    }

    /**
     * Builds a full-screen dialog that highlights the current sex and sends a modify-info request
     * with all other profile fields unchanged. The reply arrives as request type 1032 in
     * callback().
     */
    private void changeSex() {
        dialog = new Dialog(this, R.style.SettingDialog);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.change_sex_dialog);

        progress = dialog.findViewById(R.id.progress);

        View itemMale = dialog.findViewById(R.id.setMale);
        View itemFemale = dialog.findViewById(R.id.setFemale);

        // Highlights the row that matches the stored code; when the code is neither "1" nor "2",
        // both rows keep their layout colors.
        if ("1".equals(EPhoneApp.me.sex)) {
            itemFemale.setBackgroundColor(0xffb5b5b5);
            itemMale.setBackgroundColor(0xffffffff);
        } else if ("2".equals(EPhoneApp.me.sex)) {
            itemMale.setBackgroundColor(0xffb5b5b5);
            itemFemale.setBackgroundColor(0xffffffff);
        }

        itemMale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the dialog's progress view until the 1032 callback hides it. sexStr
                // records the pending value for that callback.
                progress.setVisibility(View.VISIBLE);

                sexStr = "2";
                mServiceAdapter.modifyMyInfo(EPhoneApp.uid,
                        EPhoneApp.me.userName, EPhoneApp.me.account, "2",
                        EPhoneApp.me.signature, EPhoneApp.me.email);
            }

        });

        itemFemale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);

                sexStr = "1";
                mServiceAdapter.modifyMyInfo(EPhoneApp.uid,
                        EPhoneApp.me.userName, EPhoneApp.me.account, "1",
                        EPhoneApp.me.signature, EPhoneApp.me.email);
            }

        });

        dialog.show();
    }

    /**
     * Full-screen dialog with old, new and confirm fields. Input that passes the checks is sent as
     * a modify-password request, and the reply comes back in callback() as type 1028.
     */
    private void changePwd() {
        dialog = new Dialog(this, R.style.SettingDialog);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.change_pwd_dialog);

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText editText = (EditText) dialog
                        .findViewById(R.id.old_pwd);
                final String oldpwd = editText.getText().toString();
                editText = (EditText) dialog.findViewById(R.id.new_pwd);
                newpwd = editText.getText().toString();
                editText = (EditText) dialog.findViewById(R.id.new_pwd2);
                final String newpwd2 = editText.getText().toString();

                // Checks run in order, and the first failure shows a toast and returns: old
                // password empty, new password empty or shorter than 6 characters, confirmation
                // empty, then mismatch. For example, "abc12" fails the second check, and "abcdef"
                // with "abcdeg" fails the last.
                if (CommonUtil.isEmptyString(oldpwd)) {
                    Toast.makeText(SettingActivity.this, "请输入原密码",
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (CommonUtil.isEmptyString(newpwd) || newpwd.length() < 6) {
                    Toast.makeText(SettingActivity.this, "请输入6-12位新密码",
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (CommonUtil.isEmptyString(newpwd2)) {
                    Toast.makeText(SettingActivity.this, "请确认新密码",
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (!newpwd.equals(newpwd2)) {
                    Toast.makeText(SettingActivity.this, "两次输入的密码不一致",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // newpwd is kept in a field so the 1028 callback can save it once the server
                // agrees.
                mServiceAdapter.modifyPassword(EPhoneApp.uid, oldpwd, newpwd, newpwd2);

            }
        });

        dialog.show();
    }
    
    /**
     * Dialog offering gallery, camera or cancel. Both image paths write into a fresh temp file and
     * return through onActivityResult with request code 1007 (gallery) or 1008 (camera).
     */
    private void changeHead() {
        dialog = new Dialog(this, R.style.SettingDialog);
        // The dialog gets this activity as its owner, and its progress view becomes the shared one
        // that UploadHeadTask shows while uploading.
        dialog.setOwnerActivity(this);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.change_head_dialog);

        progress = dialog.findViewById(R.id.progress);

        dialog.findViewById(R.id.fromSystem).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        
                        try {
                            // A fresh temp file is made for each pick; its path is kept for the
                            // cropped image and the upload.
                            tempFile = createImageFile();
                            mCurrentPhotoPath = tempFile.getAbsolutePath();
                            
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            // These extras ask the picker to crop to a 1:1, 100x100 JPEG and write
                            // it to tempFile. A picker that ignores them is handled in
                            // onActivityResult by copying from the returned address.
                            intent.putExtra("crop", "true");
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("outputX", 100);
                            intent.putExtra("outputY", 100);
                            intent.putExtra("outputFormat", "JPEG");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

                            // Launch the Gallery to select an existing photo.
                            SettingActivity.this.startActivityForResult(
                                    intent, 1007);

                        } catch (IOException e) {
                            // If the temp file cannot be created, the stack trace is printed and
                            // no picker starts.
                            e.printStackTrace();
                        }

                    }

                });

        dialog.findViewById(R.id.fromCamera).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Same temp-file setup as the gallery path, so onActivityResult can
                            // treat both request codes the same way.
                            tempFile = createImageFile();

                            mCurrentPhotoPath = tempFile.getAbsolutePath();
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra("crop", "true");
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("outputX", 100);
                            intent.putExtra("outputY", 100);
                            intent.putExtra("outputFormat", "JPEG");
                            
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                            
                            // Starts an image capture activity that saves the
                            // captured image to our temporary file.
                            SettingActivity.this.startActivityForResult(
                                    intent, 1008);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });

        dialog.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel stops any upload that has started and closes the dialog. An
                        // upload that already finished is not undone.
                        if (null != uploadTask) {
                            uploadTask.cancel(true);
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                });

        dialog.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent result) {
        // Only RESULT_OK results are handled. Cancelled or failed child screens leave every view
        // and all user state unchanged.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
            case 20:
                // The authorize screens report success and the binding type in extras. Only "S"
                // and "Q" switch a button on.
                if (result.getBooleanExtra(
                        "com.quavivio.ephone.WEIBO_BIND_SUCCESS", false)) {
                    String type = result
                            .getStringExtra("com.quavivio.ephone.WEIBO_BIND_TYPE");
                    if (type.equals("S")) {
                        sinaWeiboBtn.setBackgroundResource(R.drawable.sina_on);
                    } else if (type.equals("Q")) {
                        tencentWeiboBtn
                                .setBackgroundResource(R.drawable.tencen_on);
                    }
                }
                break;
            case 1007:
            case 1008:
                try {
                    // A picker that ignores the crop extras leaves tempFile empty and returns the
                    // picked image's address, which is copied into tempFile.
                    if (requestCode == 1007 && tempFile.length() == 0 && result != null && result.getData() != null) {
                        // Copies the picked content into tempFile in 8192-byte chunks until read
                        // returns -1. The loop condition also stops on a zero-length read.
                        InputStream in = getContentResolver().openInputStream(result.getData());
                        FileOutputStream out = new FileOutputStream(tempFile);
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        out.close();
                    }
                    // 裁剪时直接写入到本地文件
                    Uri chosenImageUri = Uri.fromFile(tempFile);

                    // 生成缩略图
                    Bitmap bitmap = getThumbnail(chosenImageUri, 80);
                    // The 80-pixel-bounded thumbnail is scaled to the head view's current size and
                    // set as its background. If getThumbnail returns null, this line throws, the
                    // catch below logs it and no upload starts.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,
                            head.getWidth(), head.getHeight(), true);
                    bitmap.recycle();
                    head.setBackgroundDrawable(new BitmapDrawable(getResources(), newBitmap));

                    String url = "http://file.quavivio.net/v1/accounts/upload";
                    // The upload gets the full path, the bare file name taken from that path, and
                    // the endpoint. Any exception in this block is only printed, so a failed copy
                    // or decode skips the upload.
                    uploadTask = new UploadHeadTask();
                    uploadTask.execute(mCurrentPhotoPath,
                            getFileName(mCurrentPhotoPath), url);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "get image!!!");
                break;
            case 1009:
                // Signature, nickname and account results each update the visible field and the
                // global user, then save the user as the last logged-in one so the change survives
                // a restart.
                String signature = result.getStringExtra("com.quavivio.ephone.USER_SIGN");
                remark.setText(signature);
                EPhoneApp.me.signature = signature;
                CommonUtil.saveLastLoginedUser(EPhoneApp.me, SettingActivity.this);
                break;
            case 1010:
                String nickName = result.getStringExtra("com.quavivio.ephone.USER_NICKNAME");
                nickname.setText(nickName);
                EPhoneApp.me.userName = nickName;
                EPhoneApp.nickname = nickName;
                CommonUtil.saveLastLoginedUser(EPhoneApp.me, SettingActivity.this);
                break;
            case 1011:
                String newAccount = result.getStringExtra("com.quavivio.ephone.USER_ACCOUNT");
                // After one successful account change, the row's click listener is removed and its
                // button hidden for the rest of this screen's life.
                findViewById(R.id.setting_item_account).setOnClickListener(null);
                findViewById(R.id.setting_item_account_btn).setVisibility(View.GONE);
                account.setText(newAccount);
                EPhoneApp.me.account = newAccount;
                CommonUtil.saveLastLoginedUser(EPhoneApp.me, SettingActivity.this);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Returns the text after the last '/'. For example "/a/b/IMG_1.jpg" gives "IMG_1.jpg", and a
     * path with no slash is returned whole, because lastIndexOf gives -1 and the substring starts
     * at 0.
     */
    private String getFileName(String path) {
        return  path.substring(path.lastIndexOf("/") + 1,
                path.length());
    }

    /**
     * Looks up the file-system path in the image's DATA column. It returns null when the query
     * finds no row, and the cursor is closed only when a row was read.
     */
    private String  getRealPath(Uri uri) {
        String realPath = null;
        ContentResolver resolver = getContentResolver();
        String[] proj = {MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = resolver.query(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        boolean haveData = cursor.moveToFirst();
        if (haveData) {
            realPath = cursor.getString(column_index);
            cursor.close();
        }
        return realPath;
    }

    /**
     * Opens the stream twice: first with inJustDecodeBounds to read only the size, then to decode
     * with a power-of-two sample size. Undecodable input reports -1 dimensions and returns null.
     */
    private Bitmap getThumbnail(Uri uri, int thumbnail_size) throws FileNotFoundException, IOException {
        Bitmap bitmap = null;
        InputStream input = getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;// optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;

        if ((originalWidth == -1) || (originalHeight == -1)) {
            return null;
        }

        // Image is too large, scale it down.
        double ratio = 1.0;
        // ratio uses integer division on the larger side. For example a 1000x600 image with a size
        // of 80 gives 1000/80 = 12, which getPowerOfTwoForSampleRatio turns into 8, decoding to
        // about 125x75. Images no larger than the size keep ratio 1.
        int originalSize = originalHeight > originalWidth ? originalHeight
                : originalWidth;
        if (originalSize > thumbnail_size) {
            ratio = originalSize / thumbnail_size;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; // optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        input = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        return bitmap;

    }

    /**
     * Rounds the ratio down to a power of two, for example 12.0 to 8 and 3.9 to 2. A ratio below 1
     * floors to 0, where highestOneBit gives 0, so 1 is returned instead.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    /**
     * Uploads the head image in the background. The parameters are the file path, the file name
     * and the endpoint, in that order, and the result is handled on the UI thread.
     */
    public class UploadHeadTask extends
            AsyncTask<String, Void, UploadHeadJSONResponse> {

        @Override
        protected UploadHeadJSONResponse doInBackground(String... params) {
            final String path = params[0];
            String fileName = params[1];
            String url = params[2];

            EPhoneAPIClient client = new EPhoneAPIClient();

            // doInBackground runs off the UI thread, so the progress view and toast are posted
            // with runOnUiThread before the blocking upload call.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progress.setVisibility(View.VISIBLE);
                    Toast.makeText(SettingActivity.this, "正在上传头像...",
                            Toast.LENGTH_LONG).show();

                }
            });

            return client.uploadHead(url, path, fileName);
        }

        @Override
        protected void onPostExecute(UploadHeadJSONResponse result) {
            super.onPostExecute(result);
            if (null != result && result.isSuccess()) {
                // The cache key is built from the old userPic before it is replaced below. Both
                // the image cache and the downloader cache drop it, so the next load fetches the
                // new picture.
                String key = User.getHeadURL(EPhoneApp.me.userPic, "80x80");
                // 手动删除对应的缓存
                EPhoneApp.imageCache1.removeAnImageCacheByKey(key);
                IMImageDownloader.clearCache(key);

                User user = result.getUser();
                // The new userPic goes into the global user only when the reply carries a user,
                // and the reply's user is then saved as the last logged-in user. The progress view
                // is hidden whether the upload succeeds or fails.
                if (null != user) {
                    EPhoneApp.me.userPic = user.userPic;
                    CommonUtil.saveLastLoginedUser(result.getUser(), SettingActivity.this);
                }
                
                Toast.makeText(SettingActivity.this, "头像上传成功", Toast.LENGTH_SHORT)
                        .show();

            } else {
                Toast.makeText(SettingActivity.this, "头像上传失败",
                        Toast.LENGTH_SHORT).show();
            }

            progress.setVisibility(View.GONE);

        }

    }

    @Override
    public void callback(int messageId, Result result) {
        // Dispatches adapter replies by request type: 1032 modify info (sex), 1028 password, 1030
        // version check and 1044 weibo unbind. A null result or an unknown type is ignored.
        if (null != result) {
            JSONResponse resp;
            switch (result.requestType) {
            case 1032:
                if (null != result.obj) {
                    JSONResponse response = (JSONResponse) result.obj;
                    if (response.isSuccess()) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        
                        // Only a successful reply copies the pending sexStr into the global user
                        // and checks the matching radio button.
                        EPhoneApp.me.sex = sexStr;

                        if ("1".equals(EPhoneApp.me.sex)) {
                            femaleBtn.setChecked(true);
                        } else if ("2".equals(EPhoneApp.me.sex)) {
                            maleBtn.setChecked(true);
                        }

                    } else {

                        Toast.makeText(SettingActivity.this, "修改性别失败",
                                Toast.LENGTH_SHORT).show();
                    }

                    if (null != progress) {
                        progress.setVisibility(View.GONE);
                    }
                }

                break;
            case 1028:
                // The password dialog is closed whatever the outcome. On failure the server's own
                // message is shown, and on success the new password is saved into the stored user.
                if (null != dialog) {
                    dialog.dismiss();
                }
                if (null != result.obj) {
                    resp = (JSONResponse) result.obj;
                    if (resp.isSuccess()) {
                        Toast.makeText(SettingActivity.this, "修改密码成功",
                                Toast.LENGTH_SHORT).show();
                        EPhoneApp.me.password = newpwd;
                        CommonUtil.saveLastLoginedUser(EPhoneApp.me, this);
                    } else {
                        Toast.makeText(SettingActivity.this, resp.getMsg(),
                                Toast.LENGTH_SHORT).show();

                    }
                }
                break;
            case 1030:
                if (null != result.obj) {
                    VersionUpdatesJSONResponse res = (VersionUpdatesJSONResponse) result.obj;
                    if (res.isSuccess() && null != res.latest_version) {
                        // The label changes only when the reported version is newer than the
                        // installed version name. Otherwise the text set in onCreate stays.
                        if (CommonUtil.isNewerVersion(res.latest_version,
                                CommonUtil.getAppVersionName(SettingActivity.this))) {
                            updateURL = res.download_url;

                            new_update.setText("点击升级" + res.latest_version);
                            new_update.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
                
            case 1044:
                // The progress dialog from weiboUnbind is dismissed first. On success the stored
                // access token for this uid and p_type is deleted and the matching button switches
                // off, and any other outcome only shows the failure toast.
                mProgressDialog.dismiss();
                if (result.obj != null) {
                    WeiboBind res = (WeiboBind) result.obj;
                    if ( res.success ) {
                        WeiboDatabaseImpl wDbImpl = new WeiboDatabaseImpl(this);
                        wDbImpl.removeAccessToken(EPhoneApp.uid, p_type);
                        Toast.makeText(this, "解除绑定成功", Toast.LENGTH_SHORT).show();
                        if ( p_type.equals("S")) {
                            sinaWeiboBtn.setBackgroundResource(R.drawable.sina_off);
                        } else if (p_type.equals("Q")) {
                            tencentWeiboBtn.setBackgroundResource(R.drawable.tencen_off);
                        }
                    } else {
                        Toast.makeText(this, "解除绑定失败", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(this, "解除绑定失败", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void serviceReady() {
        // The sex listener is attached only once the service is ready. Because of this, the
        // setChecked in onCreate sends nothing, and later user changes send a modify-info request
        // right away. Any checked id other than male is sent as "1".
        sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 性别修改后直接保存
                if (checkedId == R.id.male) {
                    sexStr = "2";
                    mServiceAdapter.modifyMyInfo(EPhoneApp.uid, EPhoneApp.me.userName,
                            EPhoneApp.me.account, "2", EPhoneApp.me.signature, EPhoneApp.me.email);
                } else {
                    sexStr = "1";
                    mServiceAdapter.modifyMyInfo(EPhoneApp.uid, EPhoneApp.me.userName,
                            EPhoneApp.me.account, "1", EPhoneApp.me.signature, EPhoneApp.me.email);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open settings dialog and unbinds the service when the activity is destroyed.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }
    }

    /**
     * Returns the upload cache directory, creating it when needed. mkdirs also returns false when
     * the directory already exists, so exists() tells that case apart from a real failure. It
     * returns null when storage is not mounted or the directory cannot be made.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            storageDir = getAlbumStorageDir();

            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name),
                    "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    private File createImageFile() throws IOException {
        // The name is "IMG_" plus the local timestamp, for example "IMG_20240101_120000_".
        // createTempFile adds a unique suffix and ".jpg", and when albumF is null it uses the
        // default temp directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = File.createTempFile(imageFileName, ".jpg",
                albumF);
        return imageF;
    }

    public File getAlbumStorageDir() {
        return new File(UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH);
    }
    
    public void weiboUnbind( final String type) {
        // Asks for confirmation before unbinding. The request is sent only when the service is
        // ready, and p_type and the progress dialog are set first so the 1044 callback can finish
        // the change.
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("提醒")
        .setMessage("确定要注销绑定账号吗？")
        .setPositiveButton("注销", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mServiceAdapter.isServiceReady()) {
                    dialog.dismiss();
                    p_type = type;
                    mProgressDialog = ProgressDialog.show(SettingActivity.this, "", "注销绑定中...", true, false);
                    mServiceAdapter.weiboUnbind(type);
                }
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
       
           @Override
           public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
           }
        }).create();
        dialog.show();
    }
}
