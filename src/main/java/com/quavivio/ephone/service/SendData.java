/*
 * Serializes only messageId, protocolNo and data; the retry count, client code, success flag and
 * send time are transient.
 */
package com.quavivio.ephone.service;

import java.io.Serializable;

public class SendData implements Serializable {
	public transient int tryTimes = 0;
	public int messageId;
	public int protocolNo;
	public transient int clientCode;
	public byte[] data;
	public transient boolean isSuccessed = false;
	/**
	 * Field initializers do not run on deserialization, so a deserialized copy has 0 here, not the
	 * current time.
	 */
	public transient long sendTimestamp = System.currentTimeMillis();
	@Override
	public String toString() {
		return "SendData [tryTimes=" + tryTimes + ", messageId=" + messageId
				+ ", protocolNo=" + protocolNo + ", clientCode=" + clientCode
				+ ", isSuccessed=" + isSuccessed + ", sendTime="
				+ sendTimestamp + "]";
	}
	
}
