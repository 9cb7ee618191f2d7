// Stand-in for the Baidu map SDK's MKGeneralListener, written for this project.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	/** 300: the key was refused. */
	void onGetPermissionState(int iError);
}
