/*
 * Second-to-last step before the price screen in a food-publishing flow: it takes the photo and
 * restaurant extras from the launching intent, shows the user's avatar, and asks for a dish name.
 * Once the bound service reports ready, it requests the restaurant's dishes; type-1037 results in
 * callback fill the list, and tapping an entry copies its name into the text field. The next
 * button forwards every extra plus the dish name to DishesPriceActivity with request code 19. A
 * success flag returned from there is relayed to this screen's caller before finishing, and the
 * service is unbound in onDestroy.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavivio.ephone.adapter.DishesListAdapter;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.Dishes;
import com.quavivio.ephone.bean.DishesList;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;

import java.util.ArrayList;

/**
 * 填写菜名，下一步
 */
public class DishesActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback,View.OnClickListener{

	private Button backBtn;
	private Button nextBtn;
	private EditText contentEt;
	private ImageView userIv;
	private ProgressBar mProgress;
	
	/**
	 * Starts as "", but Bundle.getString returns null for an absent key, so a bundle without the
	 * photo path leaves this null.
	 */
	private String mediaFilePath = "";
	/**
	 * These values are only carried through to the next screen; getLong and getDouble give 0 when
	 * their key is missing.
	 */
	private long captureTime;
	private double longitude;
	private double latitude;
	private String restaurantName;
	private String restaurantAddress;
	private double restaurantLng;
	private double restaurantLat;
	/**
	 * Zero means no restaurant is known, and serviceReady then skips fetching its dishes.
	 */
	private int restaurantId; //餐馆ID 标识
	/**
	 * Built in addBtnEvent with this activity as both context and callback, so serviceReady and
	 * callback are delivered here.
	 */
	private ServiceAdapter mServiceAdapter;
	
	private IMImageDownloader imageDownloader;
	
	/**
	 * callback appends to this list and then notifies dishesAdapter; the item click handler reads
	 * names from it by position.
	 */
	private ArrayList<Dishes> dishesList;
	private ListView dishesListView;
	private DishesListAdapter dishesAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dishes);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras is null when the activity is started without extras, and every field then
		// keeps its default.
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
		}
		// Must follow setContentView, because addBtnEvent looks up views with findViewById.
		addBtnEvent();
	}
	
	/**
	 * Wires the buttons, loads the avatar, and sets up the list and its adapter; the service is
	 * bound only after the list and adapter exist, since its callbacks write into them.
	 */
	private void addBtnEvent(){
		mServiceAdapter = new ServiceAdapter(this, this);
		imageDownloader = new IMImageDownloader(0);
		backBtn = (Button)findViewById(R.id.backBtn);
		nextBtn = (Button)findViewById(R.id.nextBtn);
		mProgress = (ProgressBar)findViewById(R.id.mProgress);
		
		userIv = (ImageView)findViewById(R.id.userIv);
		contentEt = (EditText)findViewById(R.id.contentEt);
		
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		
		StringBuilder sbFile = new StringBuilder();
		// The avatar name is userPic plus a size suffix, e.g. "abc" becomes "abc_80x80.jpg";
		// EPhoneApp.me is only set when a last-logged-in user was found.
		sbFile.append(EPhoneApp.me.userPic).append("_").append("80x80").append(".jpg");
		imageDownloader.loadImage(sbFile.toString(), userIv);
		
		dishesListView = (ListView)findViewById(R.id.dishesListView);
		//设置listView样式
		dishesListView.setFadingEdgeLength(0);
		dishesListView.setCacheColorHint(0);
		// A ColorDrawable of 0 is fully transparent, so tapping shows no built-in highlight and
		// the selection comes from the adapter's index.
		dishesListView.setSelector(new ColorDrawable(0));
		dishesListView.setFastScrollEnabled(true);
		dishesListView.setDividerHeight(0);
		
		dishesList = new ArrayList<Dishes>();
		dishesAdapter = new DishesListAdapter(this, dishesList);
		dishesListView.setAdapter(dishesAdapter);
		//设置点击事件
		dishesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the list is empty, and a dish with a null or empty name
				// leaves the text field unchanged.
				if(dishesList != null && dishesList.size() > 0){
					Dishes dishes = dishesList.get(position);
					String dishName = dishes.name;
					if(dishName != null && !"".equals(dishName)){
						contentEt.setText(dishName);
						// The adapter records the chosen position, and notifyDataSetChanged
						// redraws the rows so the marked row updates.
						dishesAdapter.setIndex(position);
						dishesAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		//绑定service
		mServiceAdapter.doBindService();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == backBtn.getId()){
			finish();
		}else if(id == nextBtn.getId()){
			String dishName = contentEt.getText().toString();
			// getText().toString() does not return null, so in practice only the empty check
			// applies; a name of only spaces passes.
			if(dishName == null || "".equals(dishName)){
				Toast.makeText(this, "请输入菜名", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, DishesPriceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("com.quavivio.ephone.TAKE_PHOTO_PATH", mediaFilePath);
			bundle.putLong("com.quavivio.ephone.TAKE_PHOTO_TIME", captureTime);
			bundle.putDouble("com.quavivio.ephone.TAKE_PHOTO_LNG", longitude);
			bundle.putDouble("com.quavivio.ephone.TAKE_PHOTO_LAT", latitude);
			// Every value is forwarded under the same key it arrived with, so the next screen
			// reads the extras exactly as this one did.
			bundle.putInt("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ID", restaurantId);
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_NAME", restaurantName);
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_ADDRESS", restaurantAddress);
			bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LNG", restaurantLng);
			bundle.putDouble("com.quavivio.ephone.PUBLISH_FOOD_RESTAURANT_LAT", restaurantLat);
			bundle.putString("com.quavivio.ephone.PUBLISH_FOOD_DISH_NAME", dishName);
			intent.putExtras(bundle);
			// Request code 19 is the value onActivityResult checks before relaying success.
			startActivityForResult(intent, 19); //进入DishesPriceActivity
		}
	}

	@Override
	public void serviceReady() {
		// With no restaurant ID (0), no dishes are requested and the list stays empty.
		if(restaurantId != 0){
			mServiceAdapter.getDishes(restaurantId);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if(result != null){
			// An arg2 of -1 is handled as a network failure for any request type: the progress bar
			// is hidden and a retry toast is shown.
			if(result.arg2 == -1){
				mProgress.setVisibility(View.GONE);
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			}else{
				// Only type-1037 results are used; their obj is cast to DishesList, and results of
				// other types are ignored.
				if(result.requestType == 1037){
					mProgress.setVisibility(View.GONE);
					if(result.obj != null){
						DishesList dishes = (DishesList)result.obj;
						ArrayList<Dishes> dishess= dishes.dishesList;
						// addAll appends, so a second response adds its dishes after the first set
						// instead of replacing them.
						dishesList.addAll(dishess);
						dishesAdapter.notifyDataSetChanged();
					}else{
						Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	//获得发布页面的返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//发布成功返回
		if(resultCode == RESULT_OK && requestCode == 19){  
			// The flag defaults to false when the returned intent does not carry it.
			boolean resuslt = data.getBooleanExtra("com.quavivio.ephone.PUBLISH_FOOD_SUCCESS", false);
			if(resuslt){
				//返回发布成功结果
				Intent intent = new Intent();
				// Passing the same flag upward lets every screen in the chain close once
				// publishing succeeds.
				intent.putExtra("com.quavivio.ephone.PUBLISH_FOOD_SUCCESS", true);
				setResult(RESULT_OK,intent);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if(mServiceAdapter != null){
			// Unbinds the service bound in addBtnEvent before the superclass teardown runs.
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
	
}
