/*
 * Decodes the server's login reply after the base header: a result code, the 8-byte BCD uid, a
 * 20-byte UTF-8 nickname, a user type and a six-byte UTC timestamp counted from 2000, then the end
 * sign. A read error is only printed, which leaves the later fields null or zero.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LoginResponse extends Response {
	private static final String TAG = "LoginResponse";
	
	/**
	 * Starts at -1 and keeps that value if the first body read fails. readByte is signed, so a
	 * byte of 0xFF also reads as -1.
	 */
	public int resultCode = -1;
	public String uid;
	public String nickname;
	public int utype;
	public Date datetime;
	
	public LoginResponse(byte[] bytes) {
		super(bytes);
		
		try {
			resultCode = dis.readByte();
			
			byte[] bytesUID = new byte[8];
			dis.read(bytesUID);
			uid = ProtocolUtil.bcd2Str(bytesUID);
			
			byte[] bytesName = new byte[20];
			dis.read(bytesName);
			// Any zero padding in the 20 bytes stays in the string as NUL characters.
			nickname = new String(bytesName,"UTF-8");
			
			utype = dis.readByte();

			int year = dis.readByte() + 2000;
			int month = dis.readByte();
			int date = dis.readByte();
			int hour = dis.readByte();
			int minute = dis.readByte();
			int second = dis.readByte();
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.set(year, month - 1, date, hour, minute, second);
			datetime = cal.getTime();
			
			endSign = dis.readChar();
			
			debug();
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}


	@Override
	public void debug() {
		if(this.debug) {
			Log.d(TAG, "######################## Login response debug start ########################");
			Log.d(TAG, "resultCode:" + resultCode);
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "nickname:" + nickname);
			Log.d(TAG, "utype:" + utype);
			Log.d(TAG, "datetime:" + datetime.toLocaleString());
			Log.d(TAG, "########################  Login response debug end  ########################");
		}
	}

}
