// Stand-in for the Baidu map SDK's MKOfflineMapListener, written for this project.
package com.baidu.mapapi;

public interface MKOfflineMapListener {
	/** type 0: download progress of city id state, read it with getUpdateInfo(state). */
	void onGetOfflineMapState(int type, int state);
}
