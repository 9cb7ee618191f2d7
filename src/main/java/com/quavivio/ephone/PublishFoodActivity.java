/*
 * Shows a preview of a just-taken food photo together with restaurant and dish details from the
 * intent extras, a short description box and a map centered on the current location, then queues
 * the photo for upload. onCreate binds the views in addBtnEvent before filling them from the
 * extras, and starts InitPublishFoodTask to decode the preview off the UI thread. On send it
 * returns a success result at once, and a background thread writes the upload copy, stores an
 * UploadImage record and hands it to UploadService. The preview bitmap is shared by the task and
 * onDestroy, which recycles it.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.db.UploadImageDatabaseImpl;
import com.quavivio.ephone.map.bmap.MyLocationOverlay;
import com.quavivio.ephone.service.UploadService;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;

import java.io.File;
import java.util.Date;
import java.util.List;

public class PublishFoodActivity extends ExMapActivity implements
		View.OnClickListener {

	private Button backBtn;
	private Button sendBtn;
	private ImageView userIv;
	private EditText descriptionEt;

	private ImageView previewIv;
	private TextView restaurantNameTv;
	private TextView restaurantAddressTv;
	private TextView dishNameTv;
	private TextView dishPriceTv;

	private Bitmap previewBitmap;
	private IMImageDownloader imageDownloader;

	private UploadImageDatabaseImpl uploadImageDatabaseImpl;

	private MapView mMapView;
	private List<Overlay> mOverlays;
	private MyLocationOverlay myLocationOverlay;
	private MapController mMapController;

	private String mediaFilePath = "";
	private long captureTime;
	private double longitude;
	private double latitude;

	private int restaurantId;
	private String restaurantName;
	private String restaurantAddress;
	private double restaurantLng;
	private double restaurantLat;
	private String dishName;
	private int dishPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_food);

		// The map base is initialised with the app's shared map manager before addBtnEvent looks
		// up and configures the MapView.
		super.initMapActivity(EPhoneApp.mApp.getBMapMan());

		imageDownloader = new IMImageDownloader(0);
		uploadImageDatabaseImpl = new UploadImageDatabaseImpl(this);

		// Must run before the extras are read, because it binds the text views that the bundle
		// branch writes to; reversing the order would leave them null.
		addBtnEvent();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras every field keeps its default, mediaFilePath stays empty, the labels keep
		// their layout text and no preview is decoded.
		if (null != bundle) {
			mediaFilePath = bundle
					.getString("com.quavivio.ephone.TAKE_PHOTO_PATH");
			captureTime = bundle
					.getLong("com.quavivio.ephone.TAKE_PHOTO_TIME");
			longitude = bundle.getDouble("com.quavivio.ephone.TAKE_PHOTO_LNG");
			latitude = bundle.getDouble("com.quavivio.ephone.TAKE_PHOTO_LAT");

			restaurantId = bundle
					.getInt("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ID");
			restaurantName = bundle
					.getString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_NAME");
			restaurantAddress = bundle
					.getString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ADDRESS");
			restaurantLng = bundle
					.getDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LNG");
			restaurantLat = bundle
					.getDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LAT");
			dishName = bundle
					.getString("com.quavivio.ephone.PUBLISH_FOOD_DISH_NAME");
			dishPrice = bundle
					.getInt("com.quavivio.ephone.PUBLISH_FOOD_DISH_PRICE");

			dishNameTv.setText(dishName);
			// The integer price is shown after a yuan sign, so 25 becomes "￥25".
			dishPriceTv.setText("￥" + dishPrice);

			restaurantNameTv.setText(restaurantName);
			restaurantAddressTv.setText(restaurantAddress);

			// Decoding the full photo runs in the task, and the image view is filled only in
			// onPostExecute.
			new InitPublishFoodTask().execute(new Void[] { null });
		}
	}

	private void addBtnEvent() {
		backBtn = (Button) this.findViewById(R.id.backBtn);
		sendBtn = (Button) this.findViewById(R.id.sendBtn);
		userIv = (ImageView) findViewById(R.id.userIv);
		descriptionEt = (EditText) this.findViewById(R.id.descriptionEt);

		previewIv = (ImageView) this.findViewById(R.id.previewIv);
		dishNameTv = (TextView) this.findViewById(R.id.dishNameTv);
		dishPriceTv = (TextView) this.findViewById(R.id.dishPriceTv);
		restaurantNameTv = (TextView) this.findViewById(R.id.restaurantNameTv);
		restaurantAddressTv = (TextView) this
				.findViewById(R.id.restaurantAddressTv);

		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		// The avatar URL is the user's picture base plus a fixed suffix, so a base of "p" gives
		// "p_80x80.jpg".
		imageDownloader.loadImage(EPhoneApp.me.userPic + "_"
				+ "80x80" + ".jpg", userIv);

		// The overriding filter below never calls super, so the base LengthFilter check on 50
		// chars does not run; only the measured-length rule applies.
		descriptionEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				50) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				int lenOrigin = UiCommon.INSTANCE.getCharacterLength(source
						.toString());
				// Measures the text that would remain outside the replaced range dstart..dend, so
				// replacing a selection does not count the text being removed.
				int lenNew = UiCommon.INSTANCE.getCharacterLength(dest
						.subSequence(0, dstart).toString()
						+ dest.subSequence(dend, dest.length()).toString());
				// Worked case: 48 units kept plus a 3-unit insert gives 51, which is over 50, so
				// the whole insertion is dropped rather than cut to fit; 47 plus 3 gives 50 and
				// passes.
				if (lenOrigin + lenNew > 50) {
					Toast.makeText(PublishFoodActivity.this,
							"输入字符超出50个长度", Toast.LENGTH_SHORT).show();
					source = "";
				}
				// Returning source unchanged keeps the edit exactly as typed.
				return source;
			}
		} });

		mMapView = (MapView) this.findViewById(R.id.bmapView);
		mOverlays = mMapView.getOverlays();
		myLocationOverlay = new MyLocationOverlay(this, mMapView);
		mOverlays.add(myLocationOverlay);
		mMapController = mMapView.getController();
		// One step below the deepest zoom level.
		mMapController.setZoom(mMapView.getMaxZoomLevel() - 1);
		// GeoPoint takes integer microdegrees, so a latitude of 39.915 becomes 39915000; with no
		// known location both parts are 0.
		GeoPoint loc = new GeoPoint(
				(int) (EPhoneApp.currentLocation == null ? 0
						: EPhoneApp.currentLocation.getLatitude() * 1E6),
				(int) (EPhoneApp.currentLocation == null ? 0
						: EPhoneApp.currentLocation.getLongitude() * 1E6));
		// The point is passed through LatLonUtil.fromWgs84ToBaidu before the map is moved to it.
		loc = LatLonUtil.fromWgs84ToBaidu(loc);
		mMapController.animateTo(loc);
		mMapController.setCenter(loc);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == backBtn.getId()) {
			finish();

		} else if (id == sendBtn.getId()) {
			try {
				// The caller is told of success and the screen closes before the photo is
				// processed, so any later failure surfaces only as a toast from the background
				// thread.
				Intent resultIntent = new Intent();
				resultIntent.putExtra(
						"com.quavivio.ephone.PUBLISH_FOOD_SUCCESS", true);
				setResult(RESULT_OK, resultIntent);
				finish();

				// The work runs on a new thread that finish() does not stop, and it reads this
				// activity's fields, including the description text.
				new Thread() {
					@Override
					public void run() {
						String imagePath = UiCommon.INSTANCE
								.decode17BitmapFromFileToSD(mediaFilePath,
										captureTime);
						// A null path means no upload copy was produced, and nothing is stored or
						// queued.
						if (null == imagePath) {
							// A Toast needs a Looper on the thread that shows it, so this worker
							// prepares one and then loops, which blocks the thread here.
							Looper.prepare();
							Toast.makeText(PublishFoodActivity.this, "美食照片生成失败",
									Toast.LENGTH_LONG).show();
							Looper.loop();

						} else {
							UploadImage image = new UploadImage();
							image.uid = EPhoneApp.uid;
							image.imageType = 1;
							// A new record starts unfinished with nothing sent: isEnd is 0 and
							// uploadedLength is 0.
							image.isEnd = 0;
							image.mediaFilePath = imagePath;
							image.uploadedLength = 0;
							File uploadFile = new File(imagePath);
							// The file length is narrowed to int.
							image.fileSize = (int) uploadFile.length();

							image.longitude = longitude;
							image.latitude = latitude;

							image.uploadTime = new Date();

							image.description = descriptionEt.getText()
									.toString();

							image.isCreateDelicacy = false;
							image.restaurantId = restaurantId;
							image.restaurantName = restaurantName;
							image.restaurantAddress = restaurantAddress;
							image.restaurantLng = restaurantLng;
							image.restaurantLat = restaurantLat;
							image.dishName = dishName;
							image.dishPrice = dishPrice;

							// The record is written before UploadService receives it.
							uploadImageDatabaseImpl.addUploadImage(image); //保存到DB中
							UploadService.getInstance().produce(image);
						}
					}
				}.start();
			} catch (Exception e) {
				// Only the synchronous steps above are covered; exceptions thrown inside the
				// thread do not reach this handler.
				e.printStackTrace();
				Toast.makeText(this, "分享美食失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by the map activity base; no route is drawn on this map.
		return false;
	}

	private class InitPublishFoodTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The preview width is the screen width minus 32 dp in pixels, so 720 px at a
				// density of 2 gives 720 - 64 = 656.
				int width = UiCommon.INSTANCE
						.getScreenWidthPixels(PublishFoodActivity.this)
						- (int) UiCommon.INSTANCE.convertDip2Pixel(2 * 16);
				previewBitmap = UiCommon.INSTANCE
						.decodeResizeRotateBitmapFromFile(mediaFilePath,
								captureTime, width);
			} catch (Exception e) {
				// On any decode error previewBitmap stays null, which onPostExecute reports with a
				// failure toast.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the image view can be set here.
			if (null != previewBitmap) {
				previewIv.setImageBitmap(previewBitmap);
			} else {
				Toast.makeText(PublishFoodActivity.this, "生成预览图片失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Recycling frees the bitmap's pixels; the isRecycled check stops it from being recycled
		// twice.
		if (null != previewBitmap && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
		}
		super.onDestroy();
	}
}
