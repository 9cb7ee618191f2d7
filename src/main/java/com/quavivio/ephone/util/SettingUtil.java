/*
 * Keeps per-user settings in a SharedPreferences file named by the uid given to the constructor,
 * so instances with different uids never see each other's values. Each setter commits through its
 * own editor at once, and getters return a fixed default when a key is absent.
 */
package com.quavivio.ephone.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * access setting record for user<br/>
 * the uid pass in the construct function<br/>
 * 
 * In order to make record isolated per user<br/>
 * all setting operations should be instance operation
 */
public class SettingUtil {

	private SharedPreferences sharedPreferences;

	private String uid;	// if use a file stores shared prefs, uid will be its name

	public SettingUtil(Context c, String uid) {
		if (uid == null || uid.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.uid = uid;
		// Mode 0 is the private mode, so only this app can read the file.
		sharedPreferences = c.getSharedPreferences(uid, 0);
	}

	public String getSettingOwner() {
		return uid;
	}

	public boolean isWifiOnly() {
		return sharedPreferences.getBoolean("wifi_switch", false);
	}

	public void setWifiOnly(boolean b) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("wifi_switch", b);
		editor.commit();
	}

	public void clearSetting() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Removes every key in this user's file, so all getters fall back to their defaults
		// afterwards.
		editor.clear();
		editor.commit();
	}

	public boolean isTencentBound() {
		return sharedPreferences.getBoolean("tencent_weibo", false);
	}

	public void setTencentBound(boolean b) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("tencent_weibo", b);
		editor.commit();
	}

	public void setLastLatLng(double lat, double lng) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("com.quavivio.ephone.LAST_LAT", String.valueOf(lat));
		editor.putString("com.quavivio.ephone.LAST_LNG", String.valueOf(lng));
		// Doubles are stored as strings since SharedPreferences has no double type; (31.2, 121.5)
		// becomes "31.2" and "121.5".
		editor.commit();
	}

	public double[] getLastLatLng() {
		// Missing keys default to "0", so before any setLastLatLng call this returns {0.0, 0.0};
		// index 0 is latitude, 1 longitude.
		double[] ret = { Double.valueOf(sharedPreferences.getString(
				"com.quavivio.ephone.LAST_LAT", "0")), Double
				.valueOf(sharedPreferences.getString("com.quavivio.ephone.LAST_LNG", "0")) };
		return ret;
	}

	public boolean isSinaBound() {
		return sharedPreferences.getBoolean("sina_weibo", false);
	}

	public int[] getUnreadMessagesCount() {
		// Index 0 holds the UNREAD_WEIBO count and index 1 the UNREAD_COMMENT count, each 0 until
		// saved.
		int[] ret = { sharedPreferences.getInt("com.quavivio.ephone.UNREAD_WEIBO", 0),
				sharedPreferences.getInt("com.quavivio.ephone.UNREAD_COMMENT", 0) };
		return ret;
	}

	public void saveUnreadMessagesCount(int unread_weibo, int unread_comment) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("com.quavivio.ephone.UNREAD_WEIBO", unread_weibo);
		editor.putInt("com.quavivio.ephone.UNREAD_COMMENT", unread_comment);
		editor.commit();
	}

	public void setSinaBound(boolean b) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("sina_weibo", b);
		editor.commit();
	}
}
