/*
 * Decodes the server's registration reply after the base header: the assigned 8-byte BCD uid, a
 * 3-byte BCD password, a 20-byte UTF-8 nickname, a user type and a six-byte UTC timestamp counted
 * from 2000, then the end sign. A read failure is only printed, which leaves the remaining fields
 * unset.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RegistResponse extends Response {
	private static final String TAG = "RegistResponse";
	
	public String uid;
	public String password;
	public String nickname;
	public int utype;
	public Date datetime;
	
	public RegistResponse(byte[] bytes) {
		super(bytes);
		
		try {
			byte[] bytesUID = new byte[8];
			dis.read(bytesUID);
			uid = ProtocolUtil.bcd2Str(bytesUID);
			
			byte[] bytesPsw = new byte[3];
			dis.read(bytesPsw);
			password = ProtocolUtil.bcd2Str(bytesPsw);
			
			byte[] bytesName = new byte[20];
			dis.read(bytesName);
			nickname = new String(bytesName,"UTF-8");
			
			utype = dis.readByte();

			int year = dis.readByte() + 2000;
			// readByte is signed, but date fields below 128, such as a month of 1 to 12, read
			// unchanged. The month is then shifted to Calendar's 0-based index.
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
	void debug() {
		if(this.debug) {
			Log.d(TAG, "######################## Regist response debug start ########################");
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "password:***");
			Log.d(TAG, "nickname:" + nickname);
			Log.d(TAG, "utype:" + utype);
			Log.d(TAG, "datetime:" + datetime.toLocaleString());
			Log.d(TAG, "######################## Regist response debug end  ########################");
		}
	}

}
