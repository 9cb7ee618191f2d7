// Stand-in for the Baidu map SDK's MapActivity, written for this project: the base of screens that show a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/** Binds the screen's maps to the manager; the maps here need only a manager to exist. */
	public boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
