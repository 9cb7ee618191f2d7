/*
 * Packs the login frame: the common request header, then a 12-byte password, the device type, a
 * 22-byte software version and the cell identity (mcc, mnc, lac, ci). Callers set uid, messageId,
 * password and the cell fields before pack. softwareVersion starts as 22 zero bytes and has to
 * stay 22 long, because contentLength is fixed.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class LoginRequest extends Request {
	private static final String TAG = "LoginRequest";
	
	public String password;
	public int deviceType = 17;
	public byte[] softwareVersion;
	public int mcc;
	public int mnc;
	public int lac;
	public int ci;// 3 byte

	public LoginRequest() {
		// 56 is 13 header-side bytes plus password 12, device type 1, version 22, mcc 2, mnc 1,
		// lac 2 and ci 3.
		contentLength = 56;
		retain = 11;
		deviceType = 0x11;
		softwareVersion = new byte[22];
		protocolNo = ResponseFactory.LOGIN_PROTOCOL;
	}

	@Override
	public byte[] pack() throws IOException {
		debug();
		dos.writeChar(header);
		dos.writeChar(contentLength);
		dos.writeChar(retain);
		dos.write(ProtocolUtil.str2Bcd(uid));
		dos.writeChar(messageId);
		// content-APIName
		dos.write(protocolNo);
		// content-start
		dos.write(writePassword(password));
		dos.write(deviceType);
		dos.write(softwareVersion);
		dos.writeChar(mcc);
		dos.write(mnc);
		dos.writeChar(lac);
		// ci is 3 byte in 3537
		// Skips the first of the four bytes, so ci takes three bytes.
		dos.write(ProtocolUtil.intTo4Byte(ci), 1, 3);
		// content-end
		dos.writeChar(endSign);
		
		byte[] content = bos.toByteArray();
        Log.d(TAG, "[login] package lenght:" + content.length);
		close();
		return content;

	}

	@Override
	public int length() {
		return 56;
	}

	/**
	 * Copies the low byte of each char into a zero-filled 12-byte array. An empty password gives
	 * 12 zeros and a shorter one is zero-padded. One longer than 12 chars throws
	 * ArrayIndexOutOfBoundsException, and null throws NullPointerException.
	 */
	private byte[] writePassword(String pwd) {
		byte[] bpwd;
		if (pwd.length() == 0) {
			bpwd = new byte[12];
		} else {
			bpwd = new byte[12];
			for (int i = 0; i < pwd.length(); i++) {
				bpwd[i] = (byte) pwd.charAt(i);
			}
		}
		return bpwd;
	}

	@Override
	public void debug() {
		if(this.debug) {
			Log.d(TAG, "#################### login request debug start ##################");
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "password:***");
			Log.d(TAG, "mcc:" + mcc);
			Log.d(TAG, "mnc:" + mnc);
			Log.d(TAG, "lac:" + lac);
			Log.d(TAG, "ci:" + ci);
			Log.d(TAG, "#################### login request debug end ##################");
		}
	}
}
