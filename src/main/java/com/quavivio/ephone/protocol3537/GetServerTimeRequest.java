/*
 * Builds the request that asks the server for its time: header, length, retain, BCD uid, message
 * id and protocol number, then the end sign, with no payload. The constructor leaves uid and
 * messageId unset, so the caller fills them before pack. pack writes through dos and returns the
 * bytes gathered in bos, 19 in all when the uid packs to 8 bytes.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class GetServerTimeRequest extends Request {
	private static final String TAG = "GetServerTimeRequest";
	
	public GetServerTimeRequest() {
		retain = 11;
		// 13 counts the bytes after the length field and before the end sign: retain 2, uid 8,
		// message id 2 and protocol number 1.
		contentLength = 13;
		protocolNo = ResponseFactory.GET_SERVER_TIME;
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
			Log.d(TAG, "#################### get server time request debug start ##################");
			Log.d(TAG, "header:" + header);
			Log.d(TAG, "length:" + contentLength);
			Log.d(TAG, "retain:" + retain);
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "messageId:" + messageId);
			Log.d(TAG, "protocolNo:" + protocolNo);
			Log.d(TAG, "endSign:" + endSign);
			Log.d(TAG, "#################### get server time request debug end ##################");
		}
	}

}
