// Stand-in for the Baidu map SDK's MKMapViewListener, written for this project.
package com.baidu.mapapi;

public interface MKMapViewListener {
	void onMapMoveFinish();
}
