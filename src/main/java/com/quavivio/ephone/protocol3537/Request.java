package com.quavivio.ephone.protocol3537;

import com.quavivio.ephone.protocol.BytePackage;

/**
 * Base of outgoing packets. contentLength counts retain through the last content byte, so 13 gives
 * 19 bytes.
 */
public abstract class Request extends BytePackage {
	
	public int header = 0x6868;
	public int contentLength;
	public int retain;
	public String uid;// 8 byte
	public int messageId;
	public int protocolNo;
	public int endSign = 0x0d0a;
	public boolean debug = true;
        
	@Override
	public int length() {
		return contentLength + 6;// header and length before the content, end sign after it
	}
	
	abstract void debug();
}
