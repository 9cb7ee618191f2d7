/*
 * Decodes the server's time reply. After the base Response has read the frame header, six unsigned
 * bytes give year, month, day, hour, minute and second in UTC, and the end sign follows them.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GetServerTimeResponse extends Response {
	private static final String TAG = "GetServerTimeResponse";
	
	public Date serverTime;
	
	public GetServerTimeResponse(byte[] bytes) {
		super(bytes);
		try {
			// The year comes as years past 2000 and the month as 1 to 12, so a month byte of 1
			// becomes Calendar index 0 below.
			int year = dis.readUnsignedByte() + 2000;
			int month = dis.readUnsignedByte();
			int day = dis.readUnsignedByte();
			int hour = dis.readUnsignedByte();
			int minute = dis.readUnsignedByte();
			int second = dis.readUnsignedByte();
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.set(year, month-1, day, hour, minute, second);
			// set with six fields leaves the milliseconds untouched, so they are cleared here;
			// without this the Date would keep the millisecond part of the moment the Calendar was
			// created.
			cal.set(Calendar.MILLISECOND, 0);
			serverTime = cal.getTime();
			
			endSign = dis.readChar();
			
			debug();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	void debug() {
		if(this.debug) {
			Log.d(TAG, "--------------- get server time response debug start--------------------");
			Log.d(TAG, "serverTime:" + serverTime.toString());
			Log.d(TAG, "----------------  get server time response debug end --------------------");
		}
	}
}
