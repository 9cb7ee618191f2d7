/*
 * Draws a bus route as a polyline, with tappable station markers on top, on a Baidu MapView. The
 * line runs through busPathList in list order and is re-projected on every draw, so it follows
 * panning and zooming. Tapping a station shows the station pop view with its name and hides the
 * bus car pop view. A map tap hides the station view before the base class handles it.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.BusPath;
import com.quavivio.ephone.bean.BusStation;

import java.util.ArrayList;

public class BusLineItemizedOverlay extends ItemizedOverlay<BusLineOverlayItem> {

	private MapView mapView;
	private MapController mapController;
	private View busStationPopView;
	private View busCarPopView;
	private TextView busStationTv;
	/**
	 * Must hold at least one point, because draw reads index 0 without a check.
	 */
	private ArrayList<BusPath> busPathList;
	private Paint busPathPaint;

	private ArrayList<BusLineOverlayItem> mOverlays = new ArrayList<BusLineOverlayItem>();

	public BusLineItemizedOverlay(Drawable defaultMarker, MapView mapView, ArrayList<BusPath> busPathList) {
		super(ItemizedOverlay.boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		mapController = mapView.getController();
		busStationPopView = mapView.findViewById(R.id.bus_station_pop_view);
		busCarPopView = mapView.findViewById(R.id.bus_car_pop_view);
		busStationTv = (TextView) busStationPopView.findViewById(R.id.busStationTv);

		this.busPathList = busPathList;
		busPathPaint = new Paint();
		busPathPaint.setAntiAlias(true);
		busPathPaint.setColor(0xFF03A29E);
		busPathPaint.setStyle(Paint.Style.STROKE);
		busPathPaint.setStrokeCap(Paint.Cap.ROUND);
		busPathPaint.setStrokeJoin(Paint.Join.ROUND);
		// Stroke width is in raw pixels, not converted from dp.
		busPathPaint.setStrokeWidth(6);
	}

	public void addOverlay(BusLineOverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected BusLineOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Path path = new Path();
		BusPath busPath = busPathList.get(0);
		Point point = projection.toPixels(busPath.geoPoint, null);
		path.moveTo(point.x, point.y);
		// Starts at the first point and joins each later one with a straight segment.
		for (int j = 1, len = busPathList.size(); j < len; j++) {
			busPath = busPathList.get(j);
			point = projection.toPixels(busPath.geoPoint, null);
			path.lineTo(point.x, point.y);
		}
		canvas.drawPath(path, busPathPaint);
		// The route is painted before the markers so they appear above it.
		super.draw(canvas, mapView, shadow);
	}

	@Override
	protected boolean onTap(int i) {
		BusLineOverlayItem bloi = mOverlays.get(i);
		setFocus(bloi);
		BusStation busStation = bloi.getBusStation();
		// The tag records the index of the station the pop view belongs to.
		busStationPopView.setTag(i);
		mapView.updateViewLayout(busStationPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, bloi.getPoint(),
				MapView.LayoutParams.BOTTOM_CENTER));
		mapController.animateTo(bloi.getPoint());
		// A null name leaves the text of the previously tapped station.
		if (busStation.name != null) {
			busStationTv.setText(busStation.name);
		}
		busStationPopView.setVisibility(View.VISIBLE);
		busCarPopView.setVisibility(View.GONE);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		busStationPopView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}
}
