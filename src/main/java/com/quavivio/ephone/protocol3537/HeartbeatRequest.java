/*
 * Packs the periodic heartbeat frame, which adds three one-byte status values to the common
 * request header: the GPS fix flag, battery and signal strength. pack reads uid and messageId,
 * which the constructor leaves unset, so callers fill these and the status fields first.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class HeartbeatRequest extends Request {
	private static final String TAG = "HeartbeatRequest";
	
	public boolean isGPSFix = false;
	public int battery;
	public int signalStrength;
	
	public HeartbeatRequest() {
		retain = 11;
		// 16 is the 13 header-side bytes (retain 2, uid 8, message id 2, protocol number 1) plus
		// the three status bytes.
		contentLength = 16;
		protocolNo = ResponseFactory.HEART_BEAT_PROTOCOL;
	}
	
	
	@Override
	public byte[] pack() throws IOException {
		debug();
		dos.writeChar(header);
		dos.writeChar(contentLength);
		dos.writeChar(retain);
		dos.write(ProtocolUtil.str2Bcd(uid));
		dos.writeChar(messageId);
		dos.write(protocolNo);
		// write(int) keeps only the low 8 bits, so the flag goes out as 1 or 0, and battery and
		// signalStrength must fit in 0 to 255.
		dos.write((isGPSFix == true) ? 1 : 0);
		dos.write(battery);
		dos.write(signalStrength);
		dos.writeChar(endSign);
		
		byte[] content = bos.toByteArray();
		debug();
		Log.d(TAG, "[get server time] package lenght:" + content.length + " content:" + ProtocolUtil.bytesToHexString(content));
		close();
		return content;
	}

	@Override
	void debug() {
		if(this.debug) {
			Log.d(TAG, "#################### heart beat request debug start ##################");
			Log.d(TAG, "header:" + header);
			Log.d(TAG, "length:" + contentLength);
			Log.d(TAG, "retain:" + retain);
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "messageId:" + messageId);
			Log.d(TAG, "protocolNo:" + protocolNo);
			Log.d(TAG, "isGPSFix:" + isGPSFix);
			Log.d(TAG, "battery:" + battery);
			Log.d(TAG, "signalStrength:" + signalStrength);
			Log.d(TAG, "endSign:" + endSign);
			Log.d(TAG, "#################### heart beat request debug end ##################");
		}
	}

}
