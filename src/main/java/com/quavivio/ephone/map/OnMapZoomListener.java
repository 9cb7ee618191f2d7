/*
 * Callback interface with one method that receives an integer zoom level.
 */
package com.quavivio.ephone.map;

public interface OnMapZoomListener {
	void onZoomLevelChanged(int zoomLevel);
}
