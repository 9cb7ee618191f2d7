package com.quavivio.ephone.protocol3537;

import android.util.Log;

/**
 * Reply to UploadImageRequest (0xA6): the 8-byte key, high byte first, that names the image in the
 * data blocks that follow.
 */
public class UploadImageResponse extends Response {
	private static final String TAG = "UploadImageResponse";

	public long key;

	public UploadImageResponse(byte[] bytes) {
		super(bytes);
		try {
			key = dis.readLong();
			endSign = dis.readChar();
			debug();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	void debug() {
		if (debug) {
			Log.d(TAG, "messageId:" + messageId + " key:" + key);
		}
	}
}
