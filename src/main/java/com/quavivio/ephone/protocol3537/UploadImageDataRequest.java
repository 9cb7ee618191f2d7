/*
 * Builds one chunk of an image upload. It writes the common header, then the packet number, an end
 * marker, an eight-byte key, the count already uploaded, the raw chunk bytes and the end sign.
 * Callers set all fields before pack(), and data must be non-null.
 */
package com.quavivio.ephone.protocol3537;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;

public class UploadImageDataRequest extends Request {
    public short packetNum;
    public int isEnd;
    public long key;
    public int uploadedLength;
    public byte[] data;

    public UploadImageDataRequest() {
        header = 0x6868;
        contentLength = 28;
        retain = 11;
        protocolNo = ResponseFactory.UPLOAD_IMAGE_DATA_PROTOCOL;
    }

    @Override
    public byte[] pack() throws IOException {
        dos.writeChar(this.header);
        dos.writeChar(this.contentLength);
        dos.writeChar(this.retain);
        dos.write(ProtocolUtil.str2Bcd(uid));
        dos.writeChar(this.messageId);
        dos.write(this.protocolNo);
        // The packet number goes out low byte first, unlike the big-endian header fields written
        // through dos.
        dos.write(shortToByteArray(packetNum));
        dos.writeByte(isEnd);
        // With isReverse true the key is big-endian: 0x0102 becomes six zero bytes, then 01 and
        // 02.
        dos.write(getBytes(key, true));
        dos.write(ProtocolUtil.intTo4Byte(uploadedLength));
        dos.write(data);
        dos.writeChar(endSign);
        byte[] content = bos.toByteArray();
        close();
        return content;
    }

    @Override
    void debug() {
    }

    // 低字节在前
    private static byte[] shortToByteArray(short s) {
        // For example, 0x1234 becomes {0x34, 0x12}.
        byte[] targets = {(byte) (s & 0xff), (byte) ((s >> 8) & 0xff)};
        return targets;
    }

    /**
     * 把 long 转为 8 字节数组
     *
     * @param s
     * @param isReverse true 时高字节在前，否则低字节在前
     */
    public static final byte[] getBytes(long s, boolean isReverse) {
        byte[] buf = new byte[8];
        if (isReverse) {
            for (int i = buf.length - 1; i >= 0; i--) {
                buf[i] = (byte) (s & 0x00000000000000FF);
                s >>= 8;
            }
        } else {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) (s & 0x00000000000000FF);
                s >>= 8;
            }
        }
        return buf;
    }
}
