/*
 * Encodes the fixed 12-byte frame header: one byte each for version and format, two for the
 * protocol code, four for the frame word and four for contentSize. length always returns 12 to
 * match this layout.
 */
package com.quavivio.ephone.protocol;

import java.io.IOException;

public class Header extends BytePackage implements IHeader {
	public static final int FRAME_OVER = 0;
	public static final int FRAME_MORE = 1;
	public static final int FORMAT_BINARY = 0;
	public static final int FORMAT_JSON = 1;
	public static final int HEAD_LENGTH = 12;
	public static final int PROTOCOL_GPS_LBS = 3;

	private int version = 0;
	private int format;
	private int protocolCode;
	private int frameSign; // 0 为最后一个帧，1表示有更多帧
	private int frameNo; // 0为第一个帧
	private int contentSize;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getProtocolCode() {
		return protocolCode;
	}

	public void setProtocolCode(int protocolCode) {
		this.protocolCode = protocolCode;
	}

	public int getFrameSign() {
		return frameSign;
	}

	public void setFrameSign(int frameSign) {
		this.frameSign = frameSign;
	}

	public int getFrameNo() {
		return frameNo;
	}

	public void setFrameNo(int frameNo) {
		this.frameNo = frameNo;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	@Override
	public int length() {
		return HEAD_LENGTH;
	}

	@Override
	public byte[] pack() throws IOException {
		// Each single-byte write keeps only the low 8 bits of the int.
		dos.write(version);
		dos.write(format);
		dos.writeChar(protocolCode);

		// 最高位为帧标志，其余31位为帧序号
		int frame = (frameSign << 31) | (frameNo & Integer.MAX_VALUE);
		// frameSign lands in bit 31 and frameNo is masked to 31 bits, so sign 1 with frame 5 gives
		// 0x80000005. Only the low bit of frameSign survives the shift.
		dos.writeInt(frame);
		dos.writeInt(contentSize);

		bos.flush();

		byte[] buf = bos.toByteArray();
		close();
		return buf;
	}

}
