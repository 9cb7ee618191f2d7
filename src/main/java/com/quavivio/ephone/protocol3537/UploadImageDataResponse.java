/*
 * Reads the server's acknowledgement of one image chunk: the packet number (big-endian, as
 * DataInputStream reads it), a status byte, an int and the end sign. Read errors are printed and
 * leave the defaults.
 */
package com.quavivio.ephone.protocol3537;

public class UploadImageDataResponse extends Response {
    public short packetNum;

    public byte processIdentity;

    public int processTime;

    public UploadImageDataResponse(byte[] data) {
        super(data);
        try {
            packetNum = dis.readShort();
            processIdentity = dis.readByte();
            processTime = dis.readInt();
            endSign = dis.readChar();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    void debug() {
    }
}
