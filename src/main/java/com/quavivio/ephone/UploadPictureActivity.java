/*
 * Lets the user describe a captured photo, shows a resized preview of it and queues it as an
 * UploadPicture. onCreate binds the views and four fragments, reads the photo path and capture
 * time from the extras, copies the current location and decodes the preview in an AsyncTask. The
 * fragments call back into onWeiboShareSelected and onWeiboQunClick, which set weiboBindList and
 * qid; choosing a group hides the share fragment and clears the share list. Send closes the
 * screen, and a worker thread then writes an upload copy, stores the record through
 * UploadPictureDatabaseImpl and hands it to UploadPictureService.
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
import com.quavivio.ephone.bean.UploadPicture;
import com.quavivio.ephone.bean.WeiboQun;
import com.quavivio.ephone.db.UploadPictureDatabaseImpl;
import com.quavivio.ephone.fragment.BMapMyLocationFragment;
import com.quavivio.ephone.fragment.SendOptionFragment;
import com.quavivio.ephone.fragment.WeiboBindFragment;
import com.quavivio.ephone.fragment.WeiboQunFragment;
import com.quavivio.ephone.service.UploadPictureService;
import com.quavivio.ephone.util.UiCommon;

import java.io.File;
import java.util.ArrayList;

public class UploadPictureActivity extends ExFragmentActivity implements View.OnClickListener, WeiboBindFragment.OnWeiboShareSelectedListener, WeiboQunFragment.OnWeiboQunClickListener {
    
    /**
     * Share targets reported by the bind fragment. It is null until the fragment reports and is
     * reset to null when a group is selected.
     */
    private ArrayList<AccessToken> weiboBindList;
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

    private String srcMediaFilePath = "";
    private long captureTime;
    private double longitude;
    private double latitude;
    /**
     * Id of the selected group, 0 when none is selected; it is passed to sendOptionFragment as a
     * string and copied into the upload.
     */
    private int qid;

    private Bitmap previewBitmap;
    
    private UploadPictureDatabaseImpl uploadPictureDatabaseImpl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_upload_image layout must also hold the weiboQunlay container that
        // addBtnEvent fills.
        setContentView(R.layout.activity_upload_image);
        
        addBtnEvent();
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the photo fields keep their defaults and no preview is decoded. A missing
        // current location gives 0 for both coordinates, which are read only once here.
        if (bundle != null) {
            srcMediaFilePath = bundle.getString("com.quavivio.ephone.TAKE_PHOTO_PATH");
            captureTime = bundle.getLong("com.quavivio.ephone.TAKE_PHOTO_TIME");
            longitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLongitude();
            latitude = EPhoneApp.currentLocation == null ? 0 : EPhoneApp.currentLocation.getLatitude();
            
            new InitUploadImageTask().execute(new Void[]{null});
        }
    }

    private void addBtnEvent() {
        uploadPictureDatabaseImpl = new UploadPictureDatabaseImpl(this);
        
        backBtn = (Button) findViewById(R.id.backBtn);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        userIv = (ImageView) findViewById(R.id.userIv);
        descriptionEt = (EditText) findViewById(R.id.descriptionEt);
        previewIv = (ImageView) findViewById(R.id.previewIv);
        backBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        
        imageDownloader = new IMImageDownloader(0);
        // The avatar URL is userPic followed by _80x80.jpg.
        imageDownloader.loadImage(EPhoneApp.me.userPic + "_" + "80x80" + ".jpg", userIv);
        
        // Rejects any insertion whose getCharacterLength, added to that of the current text less
        // the part it replaces, passes 50. The insertion is dropped whole rather than trimmed. LengthFilter's own check
        // is not called.
        descriptionEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50){

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                int androidSourceLen = UiCommon.INSTANCE.getCharacterLength(source.toString());
                int androidDestLen = UiCommon.INSTANCE.getCharacterLength(dest.subSequence(0, dstart).toString()
                        + dest.subSequence(dend, dest.length()).toString());
                
                if (androidSourceLen + androidDestLen > 50) {
                    Toast.makeText(UploadPictureActivity.this, "输入字符超出50个长度", Toast.LENGTH_SHORT).show();
                    source = "";
                }
                return source;
            }
            
        }});
        
        // All four fragments are attached in one transaction. weiboBindFragment is kept in a field
        // because onWeiboQunClick later shows or hides this same instance.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        weiboBindFragment = new WeiboBindFragment();
        bMapMyLocationFragment = new BMapMyLocationFragment();
        weiboQunFragment = new WeiboQunFragment();
        sendOptionFragment = new SendOptionFragment();
        
        fragmentTransaction.replace(R.id.weiboBindContainer, weiboBindFragment);
        fragmentTransaction.replace(R.id.bmapContainer, bMapMyLocationFragment);
        fragmentTransaction.replace(R.id.weiboQunlay, weiboQunFragment);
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
                // The screen closes before the worker thread runs. The thread still reads the
                // path, coordinates, qid, weiboBindList and description text from this instance.
                finish();
                
                new Thread(){
                    public void run() {
                        String mediaFilePath = UiCommon.INSTANCE.decode17BitmapFromFileToSD(srcMediaFilePath, captureTime);
                        // A null path means the upload copy could not be made, so nothing is
                        // stored or queued.
                        if (mediaFilePath == null) {
                            Looper.prepare();//子线程要显示Toast，这里多了个Looper.prepare()和Looper.loop()方法。
                            /***Toast一般用来显示一个简单的消息提醒，
                             *隐藏的特性是这个提示框不会获得焦点。***/
                            Toast.makeText(UploadPictureActivity.this, "上传照片生成失败", Toast.LENGTH_LONG).show();
                            Looper.loop();
                        } else {
                            File file = new File(mediaFilePath);                            
                            UploadPicture uploadPicture = new UploadPicture();
                            uploadPicture.uid = EPhoneApp.uid;
                            uploadPicture.srcMediaFilePath = srcMediaFilePath;
                            uploadPicture.captureTime = captureTime;
                            uploadPicture.mediaFilePath = mediaFilePath;
                            // mediaFileName is the last path element of the written copy, and
                            // fileSize is its byte length narrowed to int.
                            uploadPicture.mediaFileName = file.getName();
                            uploadPicture.uploadedLength = 0;
                            uploadPicture.fileSize = (int) file.length();
                            // xor, mapType, locateType and photoType are set to zero or empty for
                            // every upload from this screen, and source is set to 13.
                            uploadPicture.xor = 0;
                            uploadPicture.mapType = "";
                            uploadPicture.locateType = 0;
                            // 定位完毕长经度设置。
                            uploadPicture.longitude = longitude;
                            uploadPicture.latitude = latitude;
                            // Cell identity joined with commas in the order mcc, mnc, lac, cid;
                            // values 1, 2, 3 and 4 give 1,2,3,4.
                            uploadPicture.cis = "" + EPhoneApp.mcc + "," + EPhoneApp.mnc + "," + EPhoneApp.lac + "," + EPhoneApp.cid;
                            uploadPicture.photoType = 0;
                            uploadPicture.photoText = descriptionEt.getText().toString();
                            uploadPicture.source = 13;
                            uploadPicture.qid = qid;
                            // Built from weiboBindList as it stands when send runs, so getPTypeStr
                            // receives null if no share list was reported or a group was chosen.
                            uploadPicture.wbType = UiCommon.INSTANCE.getPTypeStr(weiboBindList);
                            
                            // The row is stored before produce is called, so the service receives
                            // a record that addUploadPicture has already written.
                            uploadPictureDatabaseImpl.addUploadPicture(uploadPicture);
                            
                            UploadPictureService.getInstance().produce(uploadPicture);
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
        // Keeps the latest list from the bind fragment, replacing any earlier one.
        this.weiboBindList = weiboBindList;
    }
    
    @Override
    public void onWeiboQunClick(WeiboQun qun) {
        // A null or unselected group clears qid and shows the share fragment again. A selected
        // group takes its id, hides the share fragment and drops any share choice made before.
        if (qun == null || !qun.isSelected) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.show(weiboBindFragment);
            fragmentTransaction.commit();
            qid = 0;
        } else {
            qid = qun.id;
            
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(weiboBindFragment);
            fragmentTransaction.commit();
            
            weiboBindList = null;
        }
        
        // The send-option fragment gets the resulting id after either branch, for example "0"
        // after a deselection.
        sendOptionFragment.setQid(String.valueOf(qid));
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
     *@说明 子任务线程加载本地大图片。
    */
    private class InitUploadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The requested width is the screen width less 69 dp in pixels. If
            // convertDip2Pixel(69) returned 207.0 on a 1080-pixel-wide screen, the preview would
            // be requested at 873 pixels.
            int requestWidth = UiCommon.INSTANCE.getScreenWidthPixels(UploadPictureActivity.this) - (int)UiCommon.INSTANCE.convertDip2Pixel(69);
            previewBitmap = UiCommon.INSTANCE.decodeResizeRotateBitmapFromFile(srcMediaFilePath, captureTime, requestWidth);
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so it can set the image view or show the failure toast
            // directly.
            if (previewBitmap != null) {
                previewIv.setImageBitmap(previewBitmap);
            } else {
                Toast.makeText(UploadPictureActivity.this, "生成预览图片失败", Toast.LENGTH_SHORT).show();
            }
        }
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
            }else if(requestCode == 1013){
                String select = data.getStringExtra("SELECT");
                descriptionEt.append(select);
            }
        }
    }

}
