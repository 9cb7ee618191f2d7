package com.quavivio.ephone.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs to logcat and appends the same lines to a file of the day under the log folder. Safe to
 * call from several threads.
 */
public class LogUtil {
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]");

	public void d(String tag, String msg) {
		Log.d(tag, msg);
		write(tag, msg, null);
	}

	public void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
		write(tag, msg, t);
	}

	private synchronized void write(String tag, String msg, Throwable t) {
		try {
			File dir = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH);
			dir.mkdirs();
			Date now = new Date();
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "service_" + dayFormat.format(now) + ".txt"), true));
			pw.println(timeFormat.format(now) + " " + tag + ": " + msg);
			if (t != null) {
				t.printStackTrace(pw);
			}
			pw.close();
		} catch (Exception e) {
			Log.w("LogUtil", "cannot write log file: " + e);
		}
	}
}
