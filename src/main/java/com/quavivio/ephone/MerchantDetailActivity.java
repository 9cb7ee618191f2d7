/*
 * Shows one merchant's detail screen: header fields from the Merchant passed in the launching
 * intent, a distance line, and three tabs for pictures, introduction and user comments. The
 * picture and comment lists are fetched through ServiceAdapter only on the first visit to their
 * tab, and the replies come back in callback, keyed by request type, where they are appended to
 * the lists backing each adapter. Requests can only go out after the service is bound:
 * doBindService runs at the end of setup, and serviceReady then opens the picture tab. Posting a
 * comment goes from the smiley fragment's send button through onSendClick, and callback adds the
 * result to the comment list.
 */
package com.quavivio.ephone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.adapter.MerchantPicListAdapter;
import com.quavivio.ephone.adapter.MerchantUserCommentListAdapter;
import com.quavivio.ephone.adapter.util.IMImageDownloader;
import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.bean.MerchantInfo;
import com.quavivio.ephone.bean.MerchantPic;
import com.quavivio.ephone.bean.MerchantPicList;
import com.quavivio.ephone.bean.MerchantUserComment;
import com.quavivio.ephone.bean.MerchantUserCommentList;
import com.quavivio.ephone.fragment.SmileyFragment;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.UiCommon;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MerchantDetailActivity extends ExFragmentActivity implements ServiceAdapter.ServiceAdapterCallback,View.OnClickListener,SmileyFragment.OnSendClickListener{
	private static final int PIC_TYPE = 1;
	private static final int INTRODUCE_TYPE = 2;
	private static final int COMMENT_TYPE = 3;
	/**
	 * Starts at 0, which matches none of the three tab constants, so the first loadTabContent call
	 * always passes its "same tab" guard.
	 */
	private int curType = 0;
	
	private Button backBtn;
	private TextView titleTv;
	
	private ServiceAdapter mServiceAdapter;
	private IMImageDownloader imageDownloader;
	
	private ImageView imageIv;
	private TextView nameTv;
	private TextView addressTv;
	private TextView phoneTv;
	private TextView distanceTv;
	private LinearLayout locationBtn;
	private LinearLayout picBtn;
	private LinearLayout introduceBtn;
	private LinearLayout commentBtn;
	
	private ListView picListView;
	private ListView commentListView;
	private ScrollView introducelay;
	private TextView introduceBtnTv;
	
	private TextView introduceTv;
	private ProgressBar progress;
	
	private Merchant merchant;
	
	private ArrayList<MerchantPic> merchantPicList;
	private MerchantPicListAdapter merchantPicAdapter;
	
	private ArrayList<MerchantUserComment> merchantUserCommentList;
	private MerchantUserCommentListAdapter merchantUserCommentAdapter;
	
	private String introduceStr;
	private TextView picBtnTv;
	private TextView commentBtnTv;
	/**
	 * Sent unchanged as the source and location type arguments of every comment posted from
	 * onSendClick.
	 */
	private int source = 11;
	private String loctype = "GPS";
	
	/**
	 * Paging values for the single request each list makes on its first tab visit; this class
	 * never advances them, so each list is fetched once from offset 0 with up to 20 items.
	 */
	private int merchantPicStart = 0;
	private int merchantPicReqnum = 20;
	private int merchantUserCommentStart = 0;
	private int merchantUserCommentReqnum = 20;
	
	private SmileyFragment smileyFragment;
	private FragmentTransaction fragmentTransaction;
	private LinearLayout smileylay;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_detail);
		// Without extras, merchant stays null; the header is then left empty, the tab and location
		// buttons get no listeners, and loadTabContent does nothing.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	merchant = (Merchant) extras.getSerializable("com.quavivio.ephone.MERCHANT_DETAIL");
        }
        addBtnEvent();
	}
	
	private void addBtnEvent(){
		mServiceAdapter = new ServiceAdapter(this, this);
		imageDownloader = new IMImageDownloader(0);
		
		// Puts the smiley input fragment into the smileylay container right away; loadTabContent
		// keeps that container hidden except on the comment tab.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		smileyFragment = new SmileyFragment();
	    fragmentTransaction.replace(R.id.smileylay,smileyFragment);
	    fragmentTransaction.commit();
	    
		backBtn = (Button) findViewById(R.id.backBtn);
		progress = (ProgressBar) findViewById(R.id.progress);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.titleTv);
		
		imageIv = (ImageView) findViewById(R.id.imageIv);
		nameTv = (TextView) findViewById(R.id.nameTv);
		addressTv = (TextView) findViewById(R.id.addressTv);
		phoneTv = (TextView) findViewById(R.id.phoneTv);
		distanceTv = (TextView) findViewById(R.id.distanceTv);
		locationBtn = (LinearLayout) findViewById(R.id.locationBtn);
		picBtn = (LinearLayout) findViewById(R.id.picBtn);
		introduceBtn = (LinearLayout) findViewById(R.id.introduceBtn);
		commentBtn = (LinearLayout) findViewById(R.id.commentBtn);
		picBtnTv = (TextView) findViewById(R.id.picBtnTv);
		introduceBtnTv = (TextView) findViewById(R.id.introduceBtnTv);
		commentBtnTv = (TextView) findViewById(R.id.commentBtnTv);
		
		if(merchant != null){
			MerchantInfo mInfo = merchant.user.merchantInfo;
			if(mInfo != null){
				titleTv.setText(mInfo.name
						);
				nameTv.setText(mInfo.name);
				addressTv.setText(mInfo.address);
				phoneTv.setText("电话："+mInfo.phone_num);
				nameTv.setSelected(true);
				addressTv.setSelected(true);
				phoneTv.setSelected(true);
			}
			
			// The avatar URL is the user's head value with "_120x120.jpg" appended.
			imageDownloader.loadImage(merchant.user.uHead+"_"+"120x120"+".jpg", imageIv);
			// Stays "0.0" when no current location is known; otherwise getDistance's result is
			// divided by 1000 and formatted to one decimal, so 1234 becomes "1.2" and is shown as
			// "1.2km".
			String dis = "0.0";
			if(EPhoneApp.currentLocation!=null){
				DecimalFormat df = new DecimalFormat("0.0");
				dis = df.format(LatLonUtil.getDistance(EPhoneApp.currentLocation.getLongitude(),EPhoneApp.currentLocation.getLatitude(), merchant.lng, merchant.lat)/1000.0);
			}
			distanceTv.setText(dis+"km");
			
			locationBtn.setOnClickListener(this);
			picBtn.setOnClickListener(this);
			introduceBtn.setOnClickListener(this);
			commentBtn.setOnClickListener(this);
		}
		
		picListView = (ListView) findViewById(R.id.picListView);
		picListView.setFadingEdgeLength(0);
		// A cache colour hint and selector of 0 are transparent, so no solid background or
		// highlight is drawn behind rows while scrolling or pressing.
		picListView.setCacheColorHint(0);
		picListView.setSelector(new ColorDrawable(0));
		picListView.setVerticalScrollBarEnabled(false);
		picListView.setDividerHeight(0);
		introducelay = (ScrollView) findViewById(R.id.introducelay);
		introduceTv = (TextView) findViewById(R.id.introduceTv);
		
		commentListView = (ListView) findViewById(R.id.commentListView);
		commentListView.setFadingEdgeLength(0);
		commentListView.setCacheColorHint(0);
		commentListView.setSelector(new ColorDrawable(0));
		commentListView.setVerticalScrollBarEnabled(false);
		commentListView.setDividerHeight(0);
		
		smileylay = (LinearLayout) findViewById(R.id.smileylay);
		// Binding comes after all views are found, because serviceReady opens a tab and uses those
		// views.
		mServiceAdapter.doBindService();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.backBtn) {
			finish();
		}else if(view.getId() == R.id.picBtn){//图片列表
			loadTabContent(PIC_TYPE);
		}else if(view.getId() == R.id.introduceBtn){//简介
			loadTabContent(INTRODUCE_TYPE);
		}else if(view.getId() == R.id.commentBtn){//评论
			loadTabContent(COMMENT_TYPE);
		}else if(view.getId() == R.id.locationBtn){//位置
			Intent intent = new Intent(MerchantDetailActivity.this, MerchantLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", merchant);
			startActivity(intent);
		}
	}
	
	/**
	 * Switches the visible tab only when merchant is set and the type differs from curType, so
	 * tapping the active tab does nothing. All three tabs are reset to their normal look and every
	 * panel is hidden, then only the chosen one is highlighted and shown.
	 */
	private void loadTabContent(int type){
		if(merchant != null && curType != type){
			curType = type;
			picBtn.setBackgroundResource(R.drawable.tab_left_normal);
			introduceBtn.setBackgroundResource(R.drawable.tab_mid_normal);
			commentBtn.setBackgroundResource(R.drawable.tab_right_normal);
			// Unselected tabs get this opaque ARGB text colour; the selected one is set to white
			// below.
			picBtnTv.setTextColor(0xff6e9d0a);
			introduceBtnTv.setTextColor(0xff6e9d0a);
			commentBtnTv.setTextColor(0xff6e9d0a);
			
			picListView.setVisibility(View.GONE);
			introducelay.setVisibility(View.GONE);
			commentListView.setVisibility(View.GONE);
			smileylay.setVisibility(View.GONE);
			
			if(curType == PIC_TYPE){
				picBtn.setBackgroundResource(R.drawable.tab_left_hover);
				picBtnTv.setTextColor(0xffffffff);
				picListView.setVisibility(View.VISIBLE);
				// A null list marks the first visit. The empty list and adapter are created before
				// the request goes out, so callback can append to them when the reply arrives.
				if(merchantPicList == null){
					progress.setVisibility(View.VISIBLE);
					merchantPicList = new ArrayList<MerchantPic>();
					merchantPicAdapter = new MerchantPicListAdapter(MerchantDetailActivity.this, merchantPicList, UiCommon.INSTANCE.getScreenWidthPixels(this)-(int) UiCommon.INSTANCE.convertDip2Pixel(54));
					picListView.setAdapter(merchantPicAdapter);
					mServiceAdapter.merchantPictureList(merchant.user.id, "", merchantPicStart, merchantPicReqnum);
				}
			}else if(curType == INTRODUCE_TYPE){
				introduceBtn.setBackgroundResource(R.drawable.tab_mid_hover);
				introduceBtnTv.setTextColor(0xffffffff);
				introducelay.setVisibility(View.VISIBLE);
				// The introduction comes from the merchant data already held, with no request; a
				// null description is shown as empty text.
				if(introduceStr == null && merchant.user.merchantInfo != null){
					introduceStr = merchant.user.merchantInfo.description;
					introduceTv.setText(introduceStr == null ? "" :introduceStr);
				}
			}else if(curType == COMMENT_TYPE){
				commentBtn.setBackgroundResource(R.drawable.tab_right_hover);
				commentBtnTv.setTextColor(0xffffffff);
				commentListView.setVisibility(View.VISIBLE);
				if(merchantUserCommentList == null){
					progress.setVisibility(View.VISIBLE);
					merchantUserCommentList = new ArrayList<MerchantUserComment>();
					merchantUserCommentAdapter = new MerchantUserCommentListAdapter(MerchantDetailActivity.this, merchantUserCommentList);
					commentListView.setAdapter(merchantUserCommentAdapter);
					mServiceAdapter.merchantUserCommentList(merchant.user.id, "", merchantUserCommentStart, merchantUserCommentReqnum);
				}
				// The comment input is shown only when EPhoneApp.uid is set; other tabs keep it
				// hidden.
				if(EPhoneApp.uid!=null){
					smileylay.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void serviceReady() {
		loadTabContent(PIC_TYPE);
	}

	@Override
	public void callback(int messageId, Result result) {
		// A network error (arg2 == -1) is checked before the request type. It hides the spinner,
		// dismisses the posting dialog if shown, and shows a toast.
		if (result != null) {
			// The network error check comes first, so an error reply is never treated as list or
			// comment data.
			if (result.arg2 == -1) {
				progress.setVisibility(View.INVISIBLE);
				if (mProgressDialog!=null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(MerchantDetailActivity.this,
						"网路异常，请重试！", Toast.LENGTH_SHORT).show();
			}else if (result.requestType == 1046) {
				progress.setVisibility(View.INVISIBLE);
				if (result.obj != null) {
					MerchantPicList merchantPic = (MerchantPicList) result.obj;
					ArrayList<MerchantPic> merchantPics = merchantPic.merchantPicList;
					merchantPicList.addAll(merchantPics);
					merchantPicAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(MerchantDetailActivity.this,
							"获取数据失败", Toast.LENGTH_SHORT).show();
				}

			}else if (result.requestType == 1047) {
				progress.setVisibility(View.INVISIBLE);
				if (result.obj != null) {
					MerchantUserCommentList merchantUserComment = (MerchantUserCommentList) result.obj;
					ArrayList<MerchantUserComment> merchantUserComments = merchantUserComment.merchantUserCommentList;
					merchantUserCommentList.addAll(merchantUserComments);
					merchantUserCommentAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(MerchantDetailActivity.this,
							"获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}else if (result.requestType == 1048) {
				// The reply to a posted comment: the dialog from onSendClick is closed whether or
				// not the post succeeded.
				if (mProgressDialog!=null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (result.obj != null) {
					MerchantUserComment merchantUserComment = (MerchantUserComment) result.obj;
					if(merchantUserComment.success){
						// A successful comment is inserted at index 0, so it appears at the top of
						// the list.
						merchantUserCommentList.add(0,merchantUserComment);
						merchantUserCommentAdapter.notifyDataSetChanged();
						Toast.makeText(MerchantDetailActivity.this,
								"评论成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(MerchantDetailActivity.this,
								"评论失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MerchantDetailActivity.this,
							"评论失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onSendClick(String smileyContentStr) {
		// The dialog is indeterminate and stays up until callback dismisses it on either the post
		// reply or a network error.
		mProgressDialog = ProgressDialog.show(this, "", "正在发表评论...", true);
		// Without a known location, longitude and latitude are both sent as 0.
		double longitude = EPhoneApp.currentLocation == null ? 0	: EPhoneApp.currentLocation.getLongitude();
		double latitude = EPhoneApp.currentLocation == null ? 0	: EPhoneApp.currentLocation.getLatitude();
		mServiceAdapter.merchantUserComment(merchant.user.id, smileyContentStr, source, loctype, longitude, latitude);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Back is consumed while the smiley fragment reports it can go back; otherwise the normal
	    // back handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && smileyFragment !=null && smileyFragment.canGoBack())   
	        return true;
	    return super.onKeyDown(keyCode, event); 
	} 
	
	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, and only when the adapter was created.
		if(mServiceAdapter != null){
			mServiceAdapter.doUnbindService();	
		}
		super.onDestroy();
	}
}
