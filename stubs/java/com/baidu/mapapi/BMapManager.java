// Stand-in for the Baidu map SDK's BMapManager, written for this project: holds the context and the location manager; its key check always refuses.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	final Context context;
	private MKLocationManager location;

	public BMapManager(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/** There is no key server here, so the key is refused: onGetPermissionState(300) follows on the main thread. */
	public boolean init(String key, MKGeneralListener listener) {
		if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onGetPermissionState(300));
		return true;
	}

	/** Resumes location updates held back by stop(). */
	public boolean start() {
		getLocationManager().resume();
		return true;
	}

	/** Holds back location updates until start(). */
	public boolean stop() {
		getLocationManager().pause();
		return true;
	}

	public void destroy() {
		getLocationManager().clear();
	}

	public MKLocationManager getLocationManager() {
		if (location == null) location = new MKLocationManager(context);
		return location;
	}
}
