/*
 * Parses the server's reply to a location upload. After the superclass constructor runs, this
 * reads a six-byte timestamp, a flag byte, longitude, latitude and the end sign from dis. A read
 * failure is caught and printed, leaving later fields at their defaults. The stream is closed in
 * every case.
 */
package com.quavivio.ephone.protocol3537;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class UploadGPSLBSResponse  extends Response{

    public Date fixtime;
    public boolean isGPSFix;
    public boolean isLBSFix;
    public boolean isNorthLatitude;
    public boolean isEastLongitude;
    public double longitude;
    public double latitude;
    private final static String TAG = "UploadGPSLBSResponse";

    public UploadGPSLBSResponse(byte[] data) {
        super(data);
        try {
            // The year byte is an offset from 2000. The month is reduced by one below to fit
            // Calendar's zero-based months.
            int year = dis.readUnsignedByte() + 2000;
            int month = dis.readUnsignedByte();
            int date = dis.readUnsignedByte();
            int hour = dis.readUnsignedByte();
            int minite = dis.readUnsignedByte();
            int second = dis.readUnsignedByte();
            Log.d(TAG, year + "/" + month + "/" + date + " " + hour + ":" + minite + ":" + second);
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, date, hour, minite, second);
            fixtime = cal.getTime();

            int temp = dis.readByte();
            // The bit layout matches the flag byte UploadImageRequest writes: 0x01 GPS, 0x02 LBS,
            // 0x04 north, 0x08 east.
            if ((temp & 0x01) == 0x01)
                isGPSFix = true;
            if ((temp & 0x02) == 0x02)
                isLBSFix = true;
            if ((temp & 0x04) == 0x04)
                isNorthLatitude = true;
            if ((temp & 0x08) == 0x08)
                isEastLongitude = true;

            // This reverses the request scaling: 40,500,000 divided by 1,800,000 gives 22.5
            // degrees. The hemisphere comes from the flags, not from these values.
            longitude = dis.readInt() / (30000.0 * 60);
            latitude = dis.readInt() / (30000.0 * 60);

            endSign = dis.readChar();
            debug();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream();
        }
    }

    @Override
    public void debug() {
        if (debug) {
            Log.d(TAG, "--------------- upload gps lbs response debug start--------------------");
            Log.d(TAG, "fixtime:" + fixtime.toLocaleString());
            Log.d(TAG, "isGPSFix:" + isGPSFix);
            Log.d(TAG, "isLBSFix:" + isLBSFix);
            Log.d(TAG, "isNorthLatitude:" + isNorthLatitude);
            Log.d(TAG, "isEastLongitude:" + isEastLongitude);
            Log.d(TAG, "longitude:" + longitude);
            Log.d(TAG, "latitude:" + latitude);
            Log.d(TAG, "----------------  upload gps lbs response debug end --------------------");
        }
    }

}
