/*
 * Packs the registration frame: the common request header followed by a 22-byte software version
 * and the cell identity (mcc, mnc, lac, ci). Unlike login, it has no password or device type.
 * Callers set uid, messageId and the cell fields before pack, and softwareVersion must stay 22
 * bytes to match contentLength.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class RegistRequest extends Request {
	private static final String TAG = "RegistRequest";
	
	public byte[] softwareVersion;
	public int mcc;
	public int mnc;
	public int lac;
	public int ci;// 3 byte

	public RegistRequest() {
		// 43 is the 13 header-side bytes (retain 2, uid 8, message id 2, protocol number 1) plus
		// version 22, mcc 2, mnc 1, lac 2 and ci 3.
		contentLength = 43;
		retain = 11;
		protocolNo = ResponseFactory.REGIST_PROTOCOL;
		softwareVersion = new byte[22];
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
		// content
		dos.write(softwareVersion);
		// writeChar sends the low 16 bits of mcc and lac, while write sends only the low 8 bits of
		// mnc.
		dos.writeChar(mcc);
		dos.write(mnc);
		dos.writeChar(lac);
		// ci is 3 byte in 3537
		// Skips the first of the four bytes, so ci takes three bytes.
		dos.write(ProtocolUtil.intTo4Byte(ci), 1, 3);
		// content-end
		dos.writeChar(endSign);

		byte[] content = bos.toByteArray();
        Log.d(TAG, "[regist] package lenght:" + content.length + " content:" + ProtocolUtil.bytesToHexString(content));
		close();
		return content;
	}

	@Override
	void debug() {
		if(this.debug) {
			Log.d(TAG, "#################### regist request debug start ##################");
			Log.d(TAG, "header:" + header);
			Log.d(TAG, "length:" + contentLength);
			Log.d(TAG, "retain:" + retain);
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "messageId:" + messageId);
			Log.d(TAG, "protocolNo:" + protocolNo);
			Log.d(TAG, "softwareVersion:" + softwareVersion);
			Log.d(TAG, "mcc:" + mcc);
			Log.d(TAG, "mnc:" + mnc);
			Log.d(TAG, "lac:" + lac);
			Log.d(TAG, "ci:" + ci);
			Log.d(TAG, "endSign:" + endSign);
			Log.d(TAG, "#################### regist request debug end ##################");
		}
	}
}
