/*
 * OverlayItem that carries the BusStation whose name BusLineItemizedOverlay shows in the station
 * pop view when this marker is tapped.
 */
package com.quavivio.ephone.map.bmap;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.ephone.bean.BusStation;

public class BusLineOverlayItem extends OverlayItem {

	private BusStation busStation;

	public BusLineOverlayItem(GeoPoint point, String title, String snippet, BusStation busStation) {
		super(point, title, snippet);
		this.busStation = busStation;
	}

	public BusStation getBusStation() {
		return busStation;
	}
}
