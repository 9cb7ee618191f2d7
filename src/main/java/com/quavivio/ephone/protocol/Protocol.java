/*
 * Joins a header and a content into one frame. pack writes the header bytes and then the content
 * bytes, and logs the result as hex. length sums both parts, giving -1 when either one is unset.
 */
package com.quavivio.ephone.protocol;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class Protocol extends BytePackage {

	private IHeader header;
	private IContent content;

	public IHeader getHeader() {
		return header;
	}

	public void setHeader(IHeader header) {
		this.header = header;
	}

	public IContent getContent() {
		return content;
	}

	public void setContent(IContent content) {
		this.content = content;
	}

	@Override
	public byte[] pack() throws IOException {

		dos.write(header.pack());
		// content must be a BytePackage subclass, or the cast throws ClassCastException.
		dos.write(((BytePackage) content).pack());

		byte[] buf = bos.toByteArray();
		Log.d("Protocol", ProtocolUtil.bytesToHexString(buf));
		close();
		return buf;
	}

	@Override
	public int length() {
		if (header == null || content == null) {
			return -1;
		}

		return header.length() + ((BytePackage) content).length();
	}

	public void debug() throws IOException {
		// Packs again through pack, which already logs the same hex string.
		Log.d("Protocol", ProtocolUtil.bytesToHexString(this.pack()));
	}

}
