/*
 * Lets the user add a short description to a captured photo, shows a preview of it and queues it
 * for upload. onCreate binds the views and fragments, reads the photo path and capture time from
 * the intent extras, copies the current location and starts a background task that decodes a
 * preview sized to the screen. Pressing send closes the screen at once. A new thread then writes
 * an upload copy with decode17BitmapFromFileToSD, saves an UploadImage row through
 * UploadImageDatabaseImpl and hands the same object to UploadService. previewBitmap is shared by
 * the background task, the UI thread and onDestroy.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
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
import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.bean.WeiboQun;
import com.quavivio.ephone.db.UploadImageDatabaseImpl;
import com.quavivio.ephone.fragment.BMapMyLocationFragment;
import com.quavivio.ephone.fragment.SendOptionFragment;
import com.quavivio.ephone.fragment.WeiboBindFragment;
import com.quavivio.ephone.fragment.WeiboQunFragment;
import com.quavivio.ephone.service.UploadService;
import com.quavivio.ephone.util.UiCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class UploadImageActivity extends ExFragmentActivity implements
        View.OnClickListener, WeiboBindFragment.OnWeiboShareSelectedListener, WeiboQunFragment.OnWeiboQunClickListener {

    private Button backBtn;
    private Button sendBtn;

    private ImageView userIv;
    private EditText descriptionEt;
    private ImageView previewIv;

    private SendOptionFragment sendOptionFragment;

    private WeiboBindFragment weiboBindFragment;
    private WeiboQunFragment weiboQunFragment;
    private BMapMyLocationFragment bMapMyLocationFragment;

    private FragmentTransaction fragmentTransaction;

    private IMImageDownloader imageDownloader;

    /**
     * Path of the captured file taken from the extras; it keeps its initial value when the
     * activity starts without extras.
     */
    private String srcMediaFilePath = "";
    /**
     * Capture time comes from the extras. Longitude and latitude are copied once in onCreate, so
     * later location changes do not reach the upload; with no current location both are 0.
     */
    private long captureTime;
    private double longitude;
    private double latitude;

    private Bitmap previewBitmap;

    private UploadImageDatabaseImpl uploadImageDatabaseImpl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        addBtnEvent();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras none of the photo fields are set and no preview task runs, so the preview
        // view stays empty.
        if (bundle != null) {
            srcMediaFilePath = bundle
                    .getString("com.quavivio.ephone.TAKE_PHOTO_PATH");
            captureTime = bundle.getLong("com.quavivio.ephone.TAKE_PHOTO_TIME");
            longitude = EPhoneApp.currentLocation == null ? 0
                    : EPhoneApp.currentLocation.getLongitude();
            latitude = EPhoneApp.currentLocation == null ? 0
                    : EPhoneApp.currentLocation.getLatitude();

            // Runs after addBtnEvent, so previewIv is already bound when onPostExecute sets the
            // bitmap.
            new InitUploadImageTask().execute(new Void[] { null });
        }
    }

    /**
     * Binds every view, creates the database helper, loads the user's avatar, installs the
     * description length filter and attaches the fragments. onCreate calls it before reading the
     * extras.
     */
    private void addBtnEvent() {
        uploadImageDatabaseImpl = new UploadImageDatabaseImpl(this);

        backBtn = (Button) findViewById(R.id.backBtn);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        userIv = (ImageView) findViewById(R.id.userIv);
        descriptionEt = (EditText) findViewById(R.id.descriptionEt);
        previewIv = (ImageView) findViewById(R.id.previewIv);
        backBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);

        imageDownloader = new IMImageDownloader(0);
        // The avatar URL is userPic followed by _80x80.jpg; for example, a userPic of p/123
        // becomes p/123_80x80.jpg.
        imageDownloader.loadImage(EPhoneApp.me.userPic + "_"
                + "80x80" + ".jpg", userIv);

        // Replaces LengthFilter's own check with one based on getCharacterLength. The kept text is
        // dest with the span dstart to dend removed, and the insertion is refused whole, with a
        // toast, when the two lengths add up to more than 50. For example, kept text measuring 48
        // plus an insertion measuring 3 gives 51, so an empty string is returned and nothing is
        // inserted. An insertion measuring 2 gives exactly 50 and is kept.
        descriptionEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                int androidSourceLen = UiCommon.INSTANCE.getCharacterLength(source.toString());
                int androidDestLen = UiCommon.INSTANCE.getCharacterLength(dest.subSequence(0, dstart).toString()
                        + dest.subSequence(dend, dest.length()).toString());

                if (androidSourceLen + androidDestLen > 50) {
                    Toast.makeText(UploadImageActivity.this, "输入字符超出50个长度", Toast.LENGTH_SHORT)
                            .show();
                    source = "";
                }
                return source;
            }
        } });

        // A single transaction places the bind, map and send-option fragments into their
        // containers. setInputField hands the description field to the send-option fragment before
        // the commit.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        weiboBindFragment = new WeiboBindFragment();
        bMapMyLocationFragment = new BMapMyLocationFragment();

        fragmentTransaction.replace(R.id.weiboBindContainer, weiboBindFragment);
        fragmentTransaction.replace(R.id.bmapContainer, bMapMyLocationFragment);
        sendOptionFragment = new SendOptionFragment();
        sendOptionFragment.setInputField(descriptionEt);
        fragmentTransaction.replace(R.id.sendOptionContainer, sendOptionFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backBtn.getId()) {
            finish();
        } else if (id == sendBtn.getId()) {
            try {
                // The activity is finished before the upload work starts, so the user leaves at
                // once. The thread still reads the path, capture time, coordinates and description
                // text from this instance.
                finish();

                new Thread() {
                    public void run() {
                        String mediaFilePath = UiCommon.INSTANCE
                                .decode17BitmapFromFileToSD(srcMediaFilePath,
                                        captureTime);
                        // A null path means the upload copy could not be made, so nothing is saved
                        // or queued.
                        if (mediaFilePath == null) {
                            Looper.prepare();// 子线程要显示Toast，这里多了个Looper.prepare()和Looper.loop()方法。
                            /*** Toast一般用来显示一个简单的消息提醒， 隐藏的特性是这个提示框不会获得焦点。 ***/
                            Toast.makeText(UploadImageActivity.this, "上传照片生成失败",
                                    Toast.LENGTH_LONG).show();
                            Looper.loop();
                        } else {
                            UploadImage uploadImage = new UploadImage();
                            uploadImage.uid = EPhoneApp.uid;
                            uploadImage.imageType = 0;
                            uploadImage.isEnd = 0;
                            uploadImage.srcMediaFilePath = srcMediaFilePath;
                            uploadImage.captureTime = captureTime;
                            uploadImage.mediaFilePath = mediaFilePath;
                            uploadImage.uploadedLength = 0;
                            uploadImage.fileSize = (int) new File(mediaFilePath).length();
                            // 定位完毕长经度设置。
                            uploadImage.longitude = longitude;
                            uploadImage.latitude = latitude;
                            uploadImage.uploadTime = new Date();
                            uploadImage.description = descriptionEt.getText()
                                    .toString();

                            // The row is written through addUploadImage before produce is called,
                            // so the service receives an object that has already been stored.
                            uploadImageDatabaseImpl.addUploadImage(uploadImage);

                            UploadService.getInstance().produce(uploadImage);
                        }
                    };
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "上传照片失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onWeiboShareSelected(ArrayList<AccessToken> weiboBindList) {
        // 不在该页面使用。

    }

    @Override
    protected void onDestroy() {
        // The preview can still be null if decoding failed or never ran; the isRecycled check
        // prevents a second recycle.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }

        super.onDestroy();
    }

    /**
     * @说明 子任务线程加载本地大图片。
     *
     */
    private class InitUploadImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * The requested width is the screen width less 69 dp in pixels. If convertDip2Pixel(69)
         * returned 207.0 on a 1080-pixel-wide screen, the preview would be requested at 873
         * pixels.
         */
        @Override
        protected Void doInBackground(Void... params) {
            int requestWidth = UiCommon.INSTANCE
                    .getScreenWidthPixels(UploadImageActivity.this)
                    - (int) UiCommon.INSTANCE.convertDip2Pixel(69);
            previewBitmap = UiCommon.INSTANCE
                    .decodeResizeRotateBitmapFromFile(srcMediaFilePath,
                            captureTime, requestWidth);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so it can set the image view or show the failure toast
            // directly.
            if (previewBitmap != null) {
                previewIv.setImageBitmap(previewBitmap);
            } else {
                Toast.makeText(UploadImageActivity.this, "生成预览图片失败",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onWeiboQunClick(WeiboQun qun) {
        // 不在该页面使用。

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are used: request code 1012 appends the TAG extra and 1013 appends the
        // SELECT extra to the description. Other codes are ignored, and each append still passes
        // through the length filter.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1012) {
                String tag = data.getStringExtra("TAG");
                descriptionEt.append(tag);
            } else if (requestCode == 1013) {
                String select = data.getStringExtra("SELECT");
                descriptionEt.append(select);
            }
        }
    }

}
