/*
 * Price step of the food-publishing flow: it receives the photo, restaurant and dish-name extras,
 * shows the user's avatar, and asks for a price. The next button parses the price as an integer
 * and forwards all received extras plus the price to PublishFoodActivity with request code 19.
 * When that screen returns a success flag, this one sets the same flag as its own result and
 * finishes, so the previous screen can close as well.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.util.IMImageDownloader;

public class DishesPriceActivity extends ExActivity implements View.OnClickListener{
	
	private Button nextBtn;
	private Button backBtn;
	private EditText priceEt;
	private ImageView userIv;
	
	/**
	 * Defaults to "", but it is null after onCreate if the bundle lacks the path key, since
	 * getString returns null for a missing key.
	 */
	private String mediaFilePath = "";
	private long captureTime;
	private double longitude;
	private double latitude;
	private int restaurantId;
	private String restaurantName;
	private String restaurantAddress;
	private double restaurantLng;
	private double restaurantLat;
	/**
	 * Received from DishesActivity and passed on unchanged; it is not shown on this screen.
	 */
	private String dishName; 
	
	private IMImageDownloader imageDownloader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dishes_price);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras every field keeps its default: 0 for numbers, null for strings other than
		// mediaFilePath.
		if(bundle != null){
			mediaFilePath = bundle.getString("com.quavivio.ephone.TAKE_PHOTO_PATH");
			captureTime = bundle.getLong("com.quavivio.ephone.TAKE_PHOTO_TIME");
			longitude = bundle.getDouble("com.quavivio.ephone.TAKE_PHOTO_LNG");
			latitude = bundle.getDouble("com.quavivio.ephone.TAKE_PHOTO_LAT");
			restaurantId = bundle.getInt("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ID");
			restaurantName = bundle.getString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_NAME");
			restaurantAddress = bundle.getString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ADDRESS");
			restaurantLng = bundle.getDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LNG");
			restaurantLat = bundle.getDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LAT");
			dishName = bundle.getString("com.quavivio.ephone.PUBLISH_FOOD_DISH_NAME");
		}
		addBtnEvent();
	}

	/**
	 * Only wires the two buttons and loads the avatar; unlike the dish-name screen it binds no
	 * service and fetches no data.
	 */
	private void addBtnEvent(){
		imageDownloader = new IMImageDownloader(0);
		backBtn = (Button)findViewById(R.id.backBtn);
		nextBtn = (Button)findViewById(R.id.nextBtn);
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		
		userIv = (ImageView)findViewById(R.id.userIv);
		priceEt = (EditText)findViewById(R.id.priceEt);
		
		StringBuilder sbFile = new StringBuilder();
		// Same avatar naming as the dish-name screen, e.g. userPic "abc" loads "abc_80x80.jpg".
		sbFile.append(EPhoneApp.me.userPic).append("_").append("80x80").append(".jpg");
		imageDownloader.loadImage(sbFile.toString(), userIv);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == backBtn.getId()){
			finish();
		}else if(id == nextBtn.getId()){
			String priceStr = priceEt.getText().toString();
			// Empty input is rejected here, before any parsing, with the same toast a parse
			// failure gives.
			if(priceStr == null || "".equals(priceStr)){
				Toast.makeText(this, "请输入价格", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, PublishFoodActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("com.quavivio.ephone.TAKE_PHOTO_PATH", mediaFilePath);
			bundle.putLong("com.quavivio.ephone.TAKE_PHOTO_TIME", captureTime);
			bundle.putDouble("com.quavivio.ephone.TAKE_PHOTO_LNG", longitude);
			bundle.putDouble("com.quavivio.ephone.TAKE_PHOTO_LAT", latitude);
			bundle.putInt("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ID", restaurantId);
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_NAME", restaurantName);
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ADDRESS", restaurantAddress);
			bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LNG", restaurantLng);
			bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LAT", restaurantLat);
			// The dish name is passed on exactly as it arrived, under the same key.
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_DISH_NAME", dishName);
			int price;
			try {
				// Only whole numbers are accepted: "25" gives 25, while "25.5", "abc" or a value
				// beyond the int range such as "99999999999" throws and shows the price toast.
				price = Integer.parseInt(priceStr);
			} catch (NumberFormatException e) {
				Toast.makeText(this, "请输入价格", Toast.LENGTH_SHORT).show();
				return;
			}
			// The price is stored as an int extra and is added only after parsing succeeds, so a
			// failed parse starts nothing.
			bundle.putInt("com.quavivio.ephone.PUBLISH_FOOD_DISH_PRICE", price);
			intent.putExtras(bundle);
			// Request code 19 must match the check in onActivityResult for the success flag to be
			// relayed.
			startActivityForResult(intent, 19); //进入PublishFoodActivity
		}
	}

	//获得发布页面的返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//发布成功返回
		if(resultCode == RESULT_OK && requestCode == 19){  
			// A missing flag counts as false, and this screen then stays open.
			boolean resuslt = data.getBooleanExtra("com.quavivio.ephone.PUBLISH_FOOD_SUCCESS", false);
			if(resuslt){
				//返回发布成功结果
				Intent intent = new Intent();
				// Relays the success flag to DishesActivity, which checks the same key and closes
				// in turn.
				intent.putExtra("com.quavivio.ephone.PUBLISH_FOOD_SUCCESS", true);
				setResult(RESULT_OK,intent);
				finish();
			}
		}
	}
	
}
