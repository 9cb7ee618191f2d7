/*
 * Shows buses as tappable markers on a Baidu MapView, plus a pop view with one bus's details.
 * Items live in mOverlays, and the base class reads them through size and createItem after
 * populate. The constructor finds both pop views inside the MapView, so they must already be its
 * children with those ids. Tapping a marker moves the car pop view onto it, centres the map and
 * rewrites its texts. A map tap hides the view before the base class handles it.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.BusCar;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BusCarItemizedOverlay extends ItemizedOverlay<BusCarOverlayItem> {

	private MapView mapView;
	private MapController mapController;
	private View busStationPopView;
	private View busCarPopView;
	private TextView busLineNameTv;
	private TextView busRunTimeTv;
	private TextView busDirectionTv;
	private TextView busDistanceTv;

	private ArrayList<BusCarOverlayItem> mOverlays = new ArrayList<BusCarOverlayItem>();

	public BusCarItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(ItemizedOverlay.boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		mapController = mapView.getController();
		busStationPopView = mapView.findViewById(R.id.bus_station_pop_view);
		busCarPopView = mapView.findViewById(R.id.bus_car_pop_view);
		busLineNameTv = (TextView) busCarPopView.findViewById(R.id.busLineNameTv);
		busRunTimeTv = (TextView) busCarPopView.findViewById(R.id.busRunTimeTv);
		busDirectionTv = (TextView) busCarPopView.findViewById(R.id.busDirectionTv);
		busDistanceTv = (TextView) busCarPopView.findViewById(R.id.busDistanceTv);
	}

	public void addOverlay(BusCarOverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow each add so the base class picks up the new item.
		populate();
	}

	@Override
	protected BusCarOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int i) {
		BusCarOverlayItem bcoi = getItem(i);
		setFocus(bcoi);
		BusCar busCar = bcoi.getBusCar();
		// The tag records which item the pop view now belongs to.
		busCarPopView.setTag(i);
		mapView.updateViewLayout(busCarPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, bcoi.getPoint(),
				MapView.LayoutParams.BOTTOM_CENTER));
		mapController.animateTo(bcoi.getPoint());
		// A null field leaves the text from the previously tapped bus in place.
		if (busCar.lineName != null) {
			busLineNameTv.setText(busCar.lineName);
		}
		if (busCar.runTime != null) {
			busRunTimeTv.setText(busCar.runTime);
		}
		if (busCar.direction != null) {
			busDirectionTv.setText("\u5f00\u5f80");
			// The direction is wrapped in a coloured span between two fixed strings.
			SpannableString dirSs = new SpannableString(busCar.direction);
			dirSs.setSpan(new ForegroundColorSpan(0xFF689A00), 0, busCar.direction.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			busDirectionTv.append(dirSs);
			busDirectionTv.append("\u65b9\u5411");
		}
		// setText restarts this text on each tap, so the appends below do not pile up.
		busDistanceTv.setText("\u79bb");
		if (busCar.stationRefName != null) {
			SpannableString srnSs = new SpannableString(busCar.stationRefName);
			srnSs.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, busCar.stationRefName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			busDistanceTv.append(srnSs);
		}
		busDistanceTv.append("\u7ea6");
		// Shown in kilometres with one decimal, so 2360 becomes "2.4". Zero or less leaves the
		// number out but keeps the fixed text around it.
		if (busCar.distance > 0) {
			DecimalFormat decf = new DecimalFormat("0.0");
			String dis = decf.format(busCar.distance / 1000.0);
			SpannableString disSs = new SpannableString(dis);
			disSs.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, dis.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			busDistanceTv.append(disSs);
		}
		busDistanceTv.append("\u516c\u91cc\uff0c");
		// The wait time is divided by 60 for display and is left out when it is not positive.
		if (busCar.waittime > 0) {
			String wt = String.valueOf(busCar.waittime / 60);
			SpannableString wtSs = new SpannableString(wt);
			wtSs.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, wt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			busDistanceTv.append(wtSs);
		}
		busDistanceTv.append("\u5206\u949f");
		busStationPopView.setVisibility(View.GONE);
		busCarPopView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Hiding first means a tap the base class does not route to a marker leaves the view
		// closed.
		busCarPopView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}
}
