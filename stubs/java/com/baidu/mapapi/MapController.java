// Stand-in for the Baidu map SDK's MapController, written for this project: moves and zooms its MapView at once.
package com.baidu.mapapi;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	/** Moves straight to p: there is no animation, so the camera reflects it at once. */
	public void animateTo(GeoPoint p) { view.moveTo(p); }

	public void setCenter(GeoPoint p) { view.moveTo(p); }

	/** Clamps to levels 3..18 and returns the level set. */
	public int setZoom(int level) { return view.zoomTo(level); }

	public boolean zoomIn() {
		int z = view.getZoomLevel();
		return view.zoomTo(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = view.getZoomLevel();
		return view.zoomTo(z - 1) != z;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) { view.zoomToSpan(latSpanE6, lonSpanE6); }
}
