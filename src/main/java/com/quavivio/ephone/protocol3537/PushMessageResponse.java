/*
 * Decodes a message pushed by the server. After the base header come an ack flag byte, then a
 * UTF-8 JSON body whose size is taken from the header's content length, then the end sign. The
 * msgtype and msg keys of the JSON fill msgtype and msgContent when present, and the finally block
 * closes the input stream on success or error.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageResponse extends Response {
	private static final String TAG = "PushedMessage";
	
	/**
	 * True only when the flag byte is exactly 1; any other value leaves it false.
	 */
	public boolean isAck = false;
	public String jsonContent;
	// content of json
	public int msgtype;
	public String msgContent;
	
	public PushMessageResponse(byte[] bytes) {
		super(bytes);
		
		boolean needACK = false;
		try {
			int isACK = dis.readUnsignedByte();
			if(isACK == 1) {
				needACK = true;
			}
			isAck = needACK;
			
			int lenOfContent = contentLenght;
			// the json fills the content length minus 4 bytes
			lenOfContent = lenOfContent - 4;
			if (lenOfContent < 0) {
				throw new IOException("invalid content length:" + contentLenght);
			}

			byte[] bytesJsonContent = new byte[lenOfContent];
			dis.read(bytesJsonContent);
			jsonContent = new String(bytesJsonContent, "UTF-8");
			Log.i(TAG, "jsonContent:" + jsonContent);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonContent);
				if(jsonObj.has("msgtype")){
					msgtype = jsonObj.getInt("msgtype");
				}
				if(jsonObj.has("msg")){
					msgContent = jsonObj.getString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			endSign = dis.readChar();
			
			debug();
					
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream();
		}
		
	}

	@Override
	void debug() {		
		if(this.debug) {
			Log.d(TAG, "--------------- pushed message response debug start--------------------");
			Log.d(TAG, "message id:" + messageId);
			Log.d(TAG, "isACK:" + isAck);
			Log.d(TAG, "json:" + jsonContent);
			Log.d(TAG, "----------------  pushed message response debug end --------------------");
		}
	}

}
