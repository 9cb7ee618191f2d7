package com.quavivio.ephone.util;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * The server clock now: its time at the last sync plus the time elapsed since then.
	 */
	public static long syncServerTime(long firstSyncElapsedRealtime, long serverTimeAtSync) {
		return serverTimeAtSync + (SystemClock.elapsedRealtime() - firstSyncElapsedRealtime);
	}

	/**
	 * "" for a null date.
	 */
	public static String getStandardTime(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}
}
