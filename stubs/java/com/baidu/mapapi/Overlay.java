// Stand-in for the Baidu map SDK's Overlay, written for this project: a layer MapView draws and offers taps to.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	/** Draws this layer; the base layer has nothing of its own to draw. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was taken; the base layer takes none. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
