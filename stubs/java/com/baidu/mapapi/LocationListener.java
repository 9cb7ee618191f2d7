// Stand-in for the Baidu map SDK's LocationListener, written for this project.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
