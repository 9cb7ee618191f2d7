/*
 * OverlayItem that carries the BusCar record whose fields BusCarItemizedOverlay shows in its pop
 * view on tap.
 */
package com.quavivio.ephone.map.bmap;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.ephone.bean.BusCar;

public class BusCarOverlayItem extends OverlayItem {

	private BusCar busCar;

	public BusCarOverlayItem(GeoPoint point, String title, String snippet, BusCar busCar) {
		super(point, title, snippet);
		this.busCar = busCar;
	}

	public BusCar getBusCar() {
		return busCar;
	}
}
