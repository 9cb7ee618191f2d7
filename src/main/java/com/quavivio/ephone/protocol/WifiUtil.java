/*
 * Looks up the Wi-Fi system service from the given Context when constructed and keeps it in
 * mainWifi.
 */
package com.quavivio.ephone.protocol;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiUtil {

	WifiManager mainWifi;
	List<ScanResult> wifiList;
	private Context contenx;

	public WifiUtil(Context contenx) {
		this.contenx = contenx;

		mainWifi = (WifiManager) contenx
				.getSystemService(Context.WIFI_SERVICE);
		mainWifi.getScanResults();

	}
}
