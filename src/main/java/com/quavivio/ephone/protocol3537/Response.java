/*
 * Base for decoded server frames. The constructor wraps the raw bytes in a DataInputStream and
 * reads the 7-byte header (header mark, content length, message id, protocol number). This leaves
 * dis at the body, where the subclass constructors continue reading.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Response {
	public boolean debug = true;
	public int header;
	public int contentLenght;
	public int messageId;
	public int protocolNo;
	public int api;
	public int endSign;
	public DataInputStream dis;
	public ByteArrayInputStream bis;

	public Response(byte[] content) {
        Log.d(getClass().getSimpleName(), ProtocolUtil.bytesToHexString(content));

        bis = new ByteArrayInputStream(content);
		dis = new DataInputStream(bis);
		
		// If a frame is shorter than 7 bytes, the error is only printed and the fields not yet
		// read stay 0.
		try {
			header = dis.readChar();
			contentLenght = dis.readUnsignedShort();
			messageId = dis.readUnsignedShort();
			protocolNo = dis.readUnsignedByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	void debug(){};

	public void closeStream() {
		try {
			if(bis != null) bis.close();
			if(dis != null) dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
