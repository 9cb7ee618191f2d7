/*
 * Plans public-transit routes between two typed places with the Baidu map search API and lists the
 * returned plans in an expandable list. The search button checks the city and both texts, builds
 * start and end plan nodes, and asks for a time-first search. The transit callback then refills
 * the list shared with the adapter and marks the chosen policy. The activity also reverse-geocodes
 * the device location into the app-wide city and address fields when they are empty, since both
 * the search and the default start text depend on them.
 */
package com.quavivio.ephone;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.quavivio.ephone.adapter.BusRouteListAdapter;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;

public class BusRouteActivity extends ExMapActivity implements View.OnClickListener{
	private Button backBtn;
	private Button searchBtn;
	private RelativeLayout switchBtn;
	private EditText busRouteStartEt;
	private EditText busRouteEndEt;
	
	private RelativeLayout busRouteTimeFirstBtn;
	private RelativeLayout busRouteTransferFirstBtn;
	private RelativeLayout busRouteWalkFirstBtn;
	private RelativeLayout busRouteNoSubwayBtn;
	private LinearLayout busRouteTransitPolicylay;
	private ImageView busRouteTimeFirstIv;
	private ImageView busRouteTransferFirstIv;
	private ImageView busRouteWalkFirstIv;
	private ImageView busRouteNoSubwayIv;
	
	/**
	 * One search object handles both the reverse-geocode request and every transit search, and its
	 * listener delivers all their results to the callbacks below.
	 */
	private MKSearch mkSearch;
	private ExpandableListView busRouteListView;
	/**
	 * The adapter wraps this same list instance, so it is only cleared and refilled, never
	 * replaced.
	 */
	private ArrayList<MKTransitRoutePlan> mkTransitRoutePlanList;
	private BusRouteListAdapter busRouteListAdapter;
	
	/**
	 * Built on each search-button press and reused by the policy buttons to re-run the same trip
	 * under another policy.
	 */
	private MKPlanNode startNode;
	private MKPlanNode endNode;
	
	/**
	 * Created anew in each performBusRouteSearch and dismissed by the transit callback, so a
	 * search must start before its result can arrive.
	 */
	private ProgressDialog mProgressDialog;
	// transit policy: 3 time first, 4 fewest transfers, 5 least walking, 6 no subway
	private int curTransitPolicy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_route);
		initMKSearch();
		addBtnEvent();
	}
	
	private void initMKSearch(){
		mkSearch = new MKSearch();
		mkSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
				// The dialog is closed first so that both failure and success close the dialog
				// opened by performBusRouteSearch.
				if(mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				
				if(res != null && error == 0){
					// The policy bar starts hidden in addBtnEvent and is shown only here, so the
					// policy buttons can be pressed only after a successful search has set
					// startNode and endNode.
					if(busRouteTransitPolicylay.getVisibility() == View.GONE){
						busRouteTransitPolicylay.setVisibility(View.VISIBLE);
					}
					
					// All four indicators are reset before one is marked, so only one shows as
					// selected; e.g. after pressing fewest transfers, curTransitPolicy is 4 and
					// only the transfer icon gets the selected image.
					busRouteTimeFirstIv.setBackgroundResource(R.drawable.bus_route_transit_normal);
					busRouteTransferFirstIv.setBackgroundResource(R.drawable.bus_route_transit_normal);
					busRouteWalkFirstIv.setBackgroundResource(R.drawable.bus_route_transit_normal);
					busRouteNoSubwayIv.setBackgroundResource(R.drawable.bus_route_transit_normal);
					if(curTransitPolicy == 3){
						busRouteTimeFirstIv.setBackgroundResource(R.drawable.bus_route_transit_selected);
					}else if(curTransitPolicy == 4){
						busRouteTransferFirstIv.setBackgroundResource(R.drawable.bus_route_transit_selected);
					}else if(curTransitPolicy == 5){
						busRouteWalkFirstIv.setBackgroundResource(R.drawable.bus_route_transit_selected);
					}else if(curTransitPolicy == 6){
						busRouteNoSubwayIv.setBackgroundResource(R.drawable.bus_route_transit_selected);
					}
					
					// Copies plans into the adapter's list by index; a result with zero plans
					// leaves an empty list rather than the previous plans.
					mkTransitRoutePlanList.clear();
					int planNum = res.getNumPlan();
					for(int i =0; i<planNum; i++){
						mkTransitRoutePlanList.add(res.getPlan(i));
					}
					busRouteListAdapter.notifyDataSetChanged();
				}else{
					// Shown when res is null or error is nonzero; the previous plans and policy
					// marks stay as they were.
					Toast.makeText(BusRouteActivity.this, "获取公交换乘信息失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Only non-null fields are written, so a null city keeps the earlier cityName.
				if(res != null && error == 0){
					if(res.addressComponents != null){
						if(res.addressComponents.city != null){
							EPhoneApp.cityName = res.addressComponents.city;
						}
						
						// The address is district and street joined with no separator, e.g.
						// district D and street S give DS; if both are null it is empty, which
						// triggers another lookup the next time this screen opens.
						String strAddr = "";
						if(res.addressComponents.district != null){
							strAddr += res.addressComponents.district;
						}
						
						if(res.addressComponents.street != null){
							strAddr += res.addressComponents.street;
						}
						EPhoneApp.strAddr = strAddr;
					}
				}else{
					Toast.makeText(BusRouteActivity.this, "获取城市信息失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult res, int error) {
			}
			
			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}
			
			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {
			}
			
			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			}
		});
		
		// The lookup runs only when the city or address is missing or blank, and only if a device
		// location is known; otherwise the search button later reports that the city is missing.
		if(EPhoneApp.cityName == null || "".equals(EPhoneApp.cityName.trim()) || EPhoneApp.strAddr == null || "".equals(EPhoneApp.strAddr.trim())){
			if(EPhoneApp.currentLocation != null){
				// Degrees are scaled to integer microdegrees for GeoPoint, e.g. latitude 31.2304
				// becomes 31230400 (the cast truncates), then converted from WGS84 to Baidu
				// coordinates before the query.
				mkSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int) (EPhoneApp.currentLocation.getLatitude() * 1E6),(int) (EPhoneApp.currentLocation.getLongitude() * 1E6))));
			}
		}
	}
	
	private void addBtnEvent(){
		backBtn = (Button) findViewById(R.id.backBtn);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		switchBtn = (RelativeLayout) findViewById(R.id.switchBtn);
		busRouteStartEt = (EditText) findViewById(R.id.busRouteStartEt);
		busRouteEndEt = (EditText) findViewById(R.id.busRouteEndEt);
		
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		switchBtn.setOnClickListener(this);
		// Default start text, which onClick replaces with EPhoneApp.strAddr when it is left
		// unchanged.
		busRouteStartEt.setText("我的位置");
		busRouteEndEt.setText("");
		
		busRouteListView = (ExpandableListView) findViewById(R.id.busRouteListView);
		busRouteListView.setFadingEdgeLength(0);
		// A transparent cache hint and selector, with zero fading edge and zero divider height,
		// remove the list's default visual effects.
		busRouteListView.setCacheColorHint(0x00000000);
		busRouteListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		busRouteListView.setDividerHeight(0);
		
		mkTransitRoutePlanList = new ArrayList<MKTransitRoutePlan>();
		busRouteListAdapter = new BusRouteListAdapter(this, mkTransitRoutePlanList);
		busRouteListView.setAdapter(busRouteListAdapter);
		
		busRouteTransitPolicylay = (LinearLayout) findViewById(R.id.busRouteTransitPolicylay);
		busRouteTimeFirstBtn = (RelativeLayout) findViewById(R.id.busRouteTimeFirstBtn);
		busRouteTimeFirstIv = (ImageView) findViewById(R.id.busRouteTimeFirstIv);
		busRouteTransferFirstBtn = (RelativeLayout) findViewById(R.id.busRouteTransferFirstBtn);
		busRouteTransferFirstIv = (ImageView) findViewById(R.id.busRouteTransferFirstIv);
		busRouteWalkFirstBtn = (RelativeLayout) findViewById(R.id.busRouteWalkFirstBtn);
		busRouteWalkFirstIv = (ImageView) findViewById(R.id.busRouteWalkFirstIv);
		busRouteNoSubwayBtn = (RelativeLayout) findViewById(R.id.busRouteNoSubwayBtn);
		busRouteNoSubwayIv = (ImageView) findViewById(R.id.busRouteNoSubwayIv);
		
		busRouteTransitPolicylay.setVisibility(View.GONE);
		busRouteTimeFirstBtn.setOnClickListener(this);
		busRouteTransferFirstBtn.setOnClickListener(this);
		busRouteWalkFirstBtn.setOnClickListener(this);
		busRouteNoSubwayBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.backBtn){
			finish();
		}else if(v.getId() == R.id.searchBtn){
			String start = busRouteStartEt.getText().toString();
			String end = busRouteEndEt.getText().toString();
			
			// The city is checked first because transitSearch is scoped to EPhoneApp.cityName.
			if(EPhoneApp.cityName == null || "".equals(EPhoneApp.cityName.trim())){
				Toast.makeText(this, "暂无您所在城市信息", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(start == null || "".equals(start.trim())){
				Toast.makeText(this, "请输入起点...", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(end == null || "".equals(end.trim())){
				Toast.makeText(this, "请输入终点...", Toast.LENGTH_SHORT).show();
				return;
			}
			
			startNode = new MKPlanNode(); 
			endNode = new MKPlanNode();
			
			// The default text in either field stands for the current address, so after a swap it
			// also works as the end point.
			if(start.equals("我的位置")){
				startNode.name = EPhoneApp.strAddr;
			}else{
				startNode.name = start;
			}
			
			if(end.equals("我的位置")){
				endNode.name = EPhoneApp.strAddr;
			}else{
				endNode.name = end;
			}
			
			// A new search always starts with policy 3, whatever policy was marked before.
			performBusRouteSearch(3);
		}else if(v.getId() == R.id.switchBtn){
			// Swaps only the texts; the nodes are rebuilt on the next search press, so until then
			// the policy buttons keep searching the old direction.
			String start = busRouteStartEt.getText().toString();
			String end = busRouteEndEt.getText().toString();
			busRouteStartEt.setText(end);
			busRouteEndEt.setText(start);
		}else if(v.getId() == R.id.busRouteTimeFirstBtn){
			performBusRouteSearch(3);
		}else if(v.getId() == R.id.busRouteTransferFirstBtn){
			performBusRouteSearch(4);
		}else if(v.getId() == R.id.busRouteWalkFirstBtn){
			performBusRouteSearch(5);
		}else if(v.getId() == R.id.busRouteNoSubwayBtn){
			performBusRouteSearch(6);
		}
	}
	
	private void performBusRouteSearch(int transitPolicy){
		// The dialog is cancelable (last argument true); the callback checks isShowing before
		// dismissing, so it copes with a dialog the user has already cancelled.
		mProgressDialog = ProgressDialog.show(this, "","正在搜索您所需的信息...", true, true);
		// Stored so the callback can mark the matching indicator when the results arrive.
		curTransitPolicy = transitPolicy;
		mkSearch.setTransitPolicy(curTransitPolicy);
		mkSearch.transitSearch(EPhoneApp.cityName, startNode, endNode);
	}
	
}
