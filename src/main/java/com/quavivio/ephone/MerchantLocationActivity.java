/*
 * Shows a single merchant on a map. The popup view and the marker are both placed at the
 * merchant's coordinates, converted with LatLonUtil.fromWgs84ToBaidu, and the map is centred there
 * at zoom 16. Tapping the marker re-anchors and shows the popup, and tapping elsewhere on the map
 * hides it again.
 */
package com.quavivio.ephone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.map.bmap.MerchantOverlay;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class MerchantLocationActivity extends ExMapActivity implements
		View.OnClickListener {
	private Button backBtn;
	private TextView titleTv;

	private MapView mMapView;
	private MapController mMapController;

	private List<Overlay> mOverlays;
	private MerchantOverlay merchantLocationOverlay;
	private Merchant merchant;
	private TextView addressView;
	private View popupView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_location);

		super.initMapActivity(EPhoneApp.mApp.getBMapMan());

		merchant = (Merchant) getIntent().getSerializableExtra(
				"com.quavivio.ephone.MERCHANT_LOCATION");

		mMapView = (MapView) findViewById(R.id.bmapView);

		mOverlays = mMapView.getOverlays();

		Drawable drawable = getResources().getDrawable(R.drawable.photo_icon);
		// A Drawable draws inside its bounds, so the marker is given its intrinsic size here
		// before the overlay uses it.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		popupView = LayoutInflater.from(this).inflate(
				R.layout.merchant_location_pop_view, null);
		addressView = (TextView) popupView.findViewById(R.id.addressTv);

		// The address popup is anchored with its bottom centre at the merchant's converted
		// position.
		mMapView.addView(popupView, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,
				LatLonUtil.fromWgs84ToBaidu(merchant.lat, merchant.lng),
				MapView.LayoutParams.BOTTOM_CENTER));
		if (merchant.user.merchantInfo != null) {
			addressView.setText(merchant.user.merchantInfo.address);
		}

		merchantLocationOverlay = new MerchantOverlay(drawable, mMapView, this) {
			@Override
			protected boolean onTap(int index) {
				// Tapping the marker re-applies the same anchor before showing the popup, so it
				// sits above the merchant even after being hidden.
				mMapView.updateViewLayout(
						popupView,
						new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, LatLonUtil
										.fromWgs84ToBaidu(merchant.lat,
												merchant.lng),
										MapView.LayoutParams.BOTTOM_CENTER));
				popupView.setVisibility(View.VISIBLE);
				return true;
			}

			@Override
			public boolean onTap(GeoPoint point, MapView mapView) {
				// A tap elsewhere on the map hides the popup and then passes on to the overlay's
				// normal tap handling.
				popupView.setVisibility(View.GONE);
				return super.onTap(point, mapView);
			}

		};
		mOverlays.add(merchantLocationOverlay);

		// The centre point goes through the same WGS84 to map coordinate conversion as the popup
		// anchor, so the centre and the popup line up.
		GeoPoint geo = LatLonUtil.fromLatLngToGeoPoint(merchant.lat,
				merchant.lng);
		geo = LatLonUtil.fromWgs84ToBaidu(geo);
		ArrayList<Merchant> merchants = new ArrayList<Merchant>();
		merchants.add(merchant);
		merchantLocationOverlay.setMerchants(merchants);

		mMapController = mMapView.getController();
		mMapController.animateTo(geo);
		mMapController.setCenter(geo);
		mMapController.setZoom(16);
		addBtnEvent();
	}

	private void addBtnEvent() {
		titleTv = (TextView) findViewById(R.id.titleTv);
		if (merchant.user.merchantInfo != null) {
			titleTv.setText(merchant.user.merchantInfo.name);
		}
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The back button is the only view registered with this listener here.
		if (view.getId() == backBtn.getId()) {
			finish();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
