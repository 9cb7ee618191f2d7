/*
 * Packs the acknowledgement for a pushed message: the common request header with the ack protocol
 * number and no payload, 19 bytes when the uid packs to 8 bytes. pack reads uid and messageId,
 * which the constructor leaves unset, so the caller fills them first.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class PushACKRequest extends Request {
	private static final String TAG = "PushACK";
	
	public PushACKRequest() {
		// 13 is retain 2, uid 8, message id 2 and protocol number 1. The header, the length field
		// and the end sign are outside this count.
		contentLength = 13;
		retain = 11;
		protocolNo = ResponseFactory.PUSH_MESSAGE_ACK_PROTOCOL;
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
        Log.d(TAG, "[PushACK] package lenght:" + content.length + " content:" + ProtocolUtil.bytesToHexString(content));
		close();
		return content;
	}

	@Override
	void debug() {
		if(this.debug) {
			Log.d(TAG, "#################### push ack debug start ##################");
			Log.d(TAG, "header:" + header);
			Log.d(TAG, "length:" + contentLength);
			Log.d(TAG, "retain:" + retain);
			Log.d(TAG, "uid:" + uid);
			Log.d(TAG, "messageId:" + messageId);
			Log.d(TAG, "protocolNo:" + protocolNo);
			Log.d(TAG, "endSign:" + endSign);
			Log.d(TAG, "#################### push ack debug end ##################");
		}
	}

}
