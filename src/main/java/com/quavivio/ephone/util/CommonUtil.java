package com.quavivio.ephone.util;

import android.content.Context;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.quavivio.ephone.parse.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CommonUtil {
	private static final String LAST_USER_FILE = "last_logined_user";
	/** A friend whose last report is older than this counts as offline. */
	private static final long ONLINE_WINDOW = 10 * 60 * 1000;

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Keeps the whole user, password included, in a private file of the app.
	 */
	public static synchronized void saveLastLoginedUser(User user, Context context) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LAST_USER_FILE, Context.MODE_PRIVATE));
			try {
				oos.writeObject(user);
			} finally {
				oos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no user was saved or the file cannot be read.
	 */
	public static synchronized User getLastLoginedUser(Context context) {
		if (!new File(context.getFilesDir(), LAST_USER_FILE).exists()) {
			return null;
		}
		try {
			FileInputStream fis = context.openFileInput(LAST_USER_FILE);
			try {
				return (User) new ObjectInputStream(fis).readObject();
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized void deleteLastLoginedUser(Context context) {
		context.deleteFile(LAST_USER_FILE);
	}

	/**
	 * True when the point falls inside the map view as it is shown now.
	 */
	public static boolean isSeeable(MapView mapView, GeoPoint point) {
		Point p = mapView.getProjection().toPixels(point, new Point());
		return p.x >= 0 && p.y >= 0 && p.x <= mapView.getWidth() && p.y <= mapView.getHeight();
	}

	/**
	 * The remark given to a friend wins over the user's own name.
	 */
	public static String getUserShowName(com.quavivio.ephone.bean.User user) {
		return isEmptyString(user.friendRemark) ? user.userName : user.friendRemark;
	}

	/**
	 * "" when the package cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Compares dotted versions part by part, as numbers where both parts are digits, so "1.10" is
	 * newer than "1.9". A missing part counts as "0".
	 */
	public static boolean isNewerVersion(String latest, String current) {
		String[] a = latest.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0) {
				return c > 0;
			}
		}
		return false;
	}

	public static boolean isOnline(User user) {
		return user.lastTime != null && System.currentTimeMillis() - user.lastTime.getTime() < ONLINE_WINDOW;
	}

	/**
	 * For example 512 gives "512B", 2048 gives "2.0K" and 13002342 gives "12.4M".
	 */
	public static String getFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		if (bytes < 1024 * 1024) {
			return String.format("%.1fK", bytes / 1024.0);
		}
		return String.format("%.1fM", bytes / (1024.0 * 1024));
	}
}
