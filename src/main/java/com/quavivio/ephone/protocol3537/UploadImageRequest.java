/*
 * Serialises the metadata frame that announces an image. It writes the common header, a flag byte,
 * longitude then latitude as scaled minute counts, the serving cell, the image type, a fixed
 * 50-byte description and a six-byte timestamp. datetime must be set before pack(). description
 * must be non-null; it defaults to empty.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class UploadImageRequest extends Request {
    private final static String TAG = "UploadImageRequest";
    public String description = "";
    public Calendar datetime;
    public double longitude;
    public double latitude;
    public boolean isGPSFix;
    public boolean isLBSFix;
    public int imageType;
    public int mcc;
    public int mnc;
    public int lac;
    public int ci;

    public UploadImageRequest() {
        super();
        header = 0x6868;
        contentLength = 87;
        retain = 11;
        protocolNo = ResponseFactory.UPLOAD_IMAGE_PROTOCOL;
    }

    @Override
    public byte[] pack() throws IOException {
        dos.writeChar(this.header);
        dos.writeChar(this.contentLength);
        dos.writeChar(this.retain);
        dos.write(ProtocolUtil.str2Bcd(uid));
        dos.writeChar(this.messageId);
        dos.write(this.protocolNo);

        // Flag bits: 0x01 GPS fix, 0x02 LBS fix, 0x04 north (latitude above 0), 0x08 east
        // (longitude above 0). UploadGPSLBSResponse decodes the same layout.
        int orientation = 0;
        if (isGPSFix) orientation = orientation | 0x01;
        if (isLBSFix) orientation = orientation | 0x02;
        if (latitude > 0) orientation = orientation | 0x04;
        if (longitude > 0) orientation = orientation | 0x08;
        dos.writeByte(orientation);

        // This uses the same scaling as the location report, but longitude comes first here:
        // 113.25 degrees gives 6795 × 30000 = 203,850,000.
        int temp = (int) (Math.abs(longitude * 60.0) * 30000);
        dos.write(ProtocolUtil.intToHexBytes(temp));

        temp = (int) (Math.abs(latitude * 60.0) * 30000);
        dos.write(ProtocolUtil.intToHexBytes(temp));

        // Serving cell: a two-byte MCC, a one-byte MNC, a two-byte LAC, and ci cut to bytes 1 to 3
        // of its four-byte form.
        dos.writeChar(mcc);
        dos.write(mnc);
        dos.writeChar(lac);
        dos.write(ProtocolUtil.intTo4Byte(ci), 1, 3);

        dos.write(imageType);
        dos.write(writeDescription(description));

        // The year is an offset from 2000 and the month is shifted from Calendar's zero-based
        // value, so March 2024 goes out as 24, 3.
        dos.writeByte(datetime.get(Calendar.YEAR) - 2000);
        dos.writeByte(datetime.get(Calendar.MONTH) + 1);
        dos.writeByte(datetime.get(Calendar.DATE));
        dos.writeByte(datetime.get(Calendar.HOUR_OF_DAY));
        dos.writeByte(datetime.get(Calendar.MINUTE));
        dos.writeByte(datetime.get(Calendar.SECOND));

        dos.writeChar(endSign);
        byte[] content = bos.toByteArray();
        close();
        return content;
    }

    @Override
    void debug() {
        // A fresh Calendar is used, so the date logged is the moment debug() runs, not datetime.
        Calendar cal = Calendar.getInstance();
        Log.d(TAG, "=============================== upload image request debug start ===============================");
        Log.d(TAG, "longitude: " + longitude + "  " + ProtocolUtil.intToHexBytes((int) (Math.abs(longitude * 60.0) * 30000)));
        Log.d(TAG, "latitude：" + latitude + "  " + ProtocolUtil.intToHexBytes((int) (Math.abs(latitude * 60.0) * 30000)));
        Log.d(TAG, "YEAR：" + (cal.get(Calendar.YEAR) - 2000) + " MONTH：" + (cal.get(Calendar.MONTH) + 1) + " DATE：" + (cal.get(Calendar.DAY_OF_MONTH) + 1) + " HOUR_OF_DAY：" + cal.get(Calendar.HOUR_OF_DAY) + " MINUTE：" + cal.get(Calendar.MINUTE) + " SECOND：" + cal.get(Calendar.SECOND));
        Log.d(TAG, "time：" + ProtocolUtil.bytesToHexString(bos.toByteArray()));
        Log.d(TAG, "===============================  upload image request debug end ===============================");
    }

    // 描述固定 50 字节，GBK 编码，超出截断，不足补 0
    private byte[] writeDescription(String str) {
        byte[] encodedString = null;
        // Both branches allocate 50 zeroed bytes, so an empty string yields all zeros. Otherwise
        // up to 50 GBK bytes are copied over them, so a 60-byte encoding keeps its first 50. If
        // GBK is unsupported, the zero array is returned.
        if (str.length() == 0) {
            encodedString = new byte[50];
        } else {
            encodedString = new byte[50];
            try {
                byte[] all = str.getBytes("GBK");
                for (int i = 0; i < 50 && i < all.length; i++) {
                    encodedString[i] = all[i];
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encodedString;
    }

}
