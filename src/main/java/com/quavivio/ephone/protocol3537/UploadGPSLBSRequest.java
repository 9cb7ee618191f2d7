/*
 * Serialises one location report into a byte frame: the header fields set in the constructor, a
 * six-byte local timestamp, a GPS count byte, latitude and longitude as absolute scaled minute
 * counts, speed, a 16-bit course-and-status word, the cell block packed by the nested LBSData, and
 * the end sign. Callers fill the public fields, including lbsData and its multiCell list, before
 * calling pack(). pack() reads bos after all writes, then calls close(). When the debug flag is
 * set, pack() also logs the toString() dump of the fields.
 */
package com.quavivio.ephone.protocol3537;

import android.telephony.NeighboringCellInfo;
import android.util.Log;

import com.quavivio.ephone.protocol.BytePackage;
import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UploadGPSLBSRequest extends Request{

    public int gpsCount;
    public int gpsTotal;
    public Date datetime;
    public double latitude;
    public double longitude;

    public float speed;
    public int direction;
    public LBSData lbsData;

    public boolean isRealtime;
    public boolean isGPSFix;


    private final static String TAG = "UploadGPSLBSRequest";

    public UploadGPSLBSRequest() {
        super();
        // Binary 11001111 is 0xCF. pack() ANDs it with the count byte, so the high nibble always
        // goes out as 0xC and only the low four bits of gpsCount survive.
        gpsTotal = Integer.parseInt("11001111", 2);
        header = 0x6868;
        protocolNo = ResponseFactory.UPLOAD_LOCATION_PROTOCOL;
        // These are fixed values set here; pack() writes them as they are and does not recompute
        // them from the fields.
        retain = 11;
        contentLength = 77;
    }

    /**
     * Cell-tower block: the serving cell first, then exactly six neighbour slots, then the timing
     * advance byte.
     */
    public static class LBSData extends BytePackage {
        public int mcc;
        public int mnc;
        public int lac;
        public int cid;
        public int rssi;
        public int ta;
        public List<NeighboringCellInfo> multiCell;

        public LBSData(){
            cid = 0;
            lac = 0;
            mcc = 0;
            mnc = 0;
            multiCell = null;
            rssi = 99;
            ta = 0;
        }
        @Override
        public int length() {
            return 45;
        }

        @Override
        public byte[] pack() throws IOException {
            //LBS data info
            dos.writeChar(mcc);
            dos.write(mnc);
            dos.writeChar(lac);
            byte[] temp = ProtocolUtil.intTo4Byte(cid);
            // Only bytes 1 to 3 of the four-byte form of cid are written, giving a three-byte cell
            // id; neighbours are written the same way.
            dos.write(temp,1,3);
            // The sign is dropped, so -75 and 75 both go out as 75. write keeps only the low 8
            // bits.
            dos.write(Math.abs(rssi));

            // multiCell must be non-null here. The constructor leaves it null, so pack() throws
            // NullPointerException unless the caller assigns a list. Only the first six neighbours
            // are sent.
            int nCellNo = multiCell.size();
            if(nCellNo > 6)
                nCellNo = 6;

            //cell info detail
            for(int i = 0; i < nCellNo; i++)
            {
                // Each neighbour takes six bytes: two for LAC, three for cell id and one for rssi.
                dos.writeChar(multiCell.get(i).getLac());
                temp = ProtocolUtil.intTo4Byte(multiCell.get(i).getCid());
                dos.write(temp,1,3);
                dos.write(multiCell.get(i).getRssi());
            }

            //如果不足6个小区，补0.
            for(int i = 0; i < 6 - nCellNo; i++)
            {
                // Each missing neighbour becomes six zero bytes (a four-byte int plus a two-byte
                // char), so the block keeps a fixed size; with 2 neighbours, 4 slots of 24 zero
                // bytes follow.
                dos.writeInt(0);
                dos.writeChar(0);
            }
            dos.writeByte(ta);
            temp = bos.toByteArray();
            close();
            return temp;
        }
    }

    @Override
    public byte[] pack() throws IOException {
        dos.writeChar(this.header);
        dos.writeChar(this.contentLength);
        dos.writeChar(this.retain);
        dos.write(ProtocolUtil.str2Bcd(uid));
        dos.writeChar(this.messageId);
        dos.write(this.protocolNo);

        //date and time 6 byte
        Calendar cal = Calendar.getInstance();
        cal.setTime(datetime);
        Log.d(TAG, "datetime:" + datetime.toLocaleString());
        // The year is sent as a one-byte offset from 2000, so 2024 becomes 24. Calendar months are
        // zero-based, hence the +1.
        dos.writeByte(cal.get(Calendar.YEAR) - 2000);
        dos.writeByte(cal.get(Calendar.MONTH) + 1);
        dos.writeByte(cal.get(Calendar.DATE));
        dos.writeByte(cal.get(Calendar.HOUR_OF_DAY));
        dos.writeByte(cal.get(Calendar.MINUTE));
        dos.writeByte(cal.get(Calendar.SECOND));

        //gps info length 1 byte
        this.gpsCount = 0xf0 | this.gpsCount;
        dos.writeByte(this.gpsCount & this.gpsTotal);

        //latitude
        int temp = (int) (Math.abs(latitude * 60.0) * 30000);
        dos.write(ProtocolUtil.intToHexBytes(temp));

        //longitude
        temp = (int) (Math.abs(longitude * 60.0) * 30000);
        dos.write(ProtocolUtil.intToHexBytes(temp));

        //speed 1 byte （把speed由m/s转换为km/h）
        dos.write((int) (speed * 3600 / 1000));

        // The course sits in the low bits. 0x1000 flags a GPS fix, 0x2000 realtime, 0x0800 west
        // and 0x0400 north. A latitude of exactly 0 leaves the north bit clear. The word is
        // written as two bytes.
        int orientation = this.direction;
        if (isGPSFix) orientation = orientation | 0x1000;
        if (isRealtime) orientation = orientation | 0x2000;
        //set longitude info
        if (longitude < 0) orientation = orientation | 0x0800; //West longitude
        //set latitude info
        if (latitude > 0) orientation = orientation | 0x0400; //North latitude
        dos.writeChar(orientation);

        // lbsData must be set before pack(). Its packed bytes are inserted whole.
        dos.write(lbsData.pack());

        dos.writeChar(endSign);

        byte[] content = bos.toByteArray();
        debug();
        Log.d(TAG, "[upload gps + lbs] package lenght:" + content.length + " content:" + ProtocolUtil.bytesToHexString(content));
        close();

        return content;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("=============================== upload gps lbs request debug start ===============================").append("\n");
        sb.append("datetime:" + datetime.toLocaleString()).append("\n");
        sb.append("gps fix count:" + (gpsCount & 0x0f)).append("\n");
        // Prints the high nibble of gpsTotal, which is 12 for the constructor value.
        sb.append("gps info length:" + (gpsTotal >>> 4)).append("\n");
        sb.append("speed:" + speed).append("\n");
        sb.append("is realtime fix:" + isRealtime).append("\n");
        sb.append("is gps fixed:" + isGPSFix).append("\n");
        sb.append("longitude:" + longitude).append("\n");
        sb.append("latitude:" + latitude).append("\n");
        sb.append("message id:" + messageId).append("\n");
        sb.append("direction:" + direction).append("\n");
        sb.append("---------------LBS Data ---------------").append("\n");
        sb.append("mcc:" + lbsData.mcc).append("\n");
        sb.append("mnc:" + lbsData.mnc).append("\n");
        sb.append("cid:" + lbsData.cid).append("\n");
        sb.append("lac:" + lbsData.lac).append("\n");
        sb.append("rssi:" + lbsData.rssi).append("\n");
        sb.append("---------------NeighboringCellInfo ---------------").append("\n");
        NeighboringCellInfo nbc;
        // Like pack(), this needs lbsData and its multiCell to be non-null.
        for (int i = 0; i < lbsData.multiCell.size(); i++) {
            nbc = lbsData.multiCell.get(i);
            sb.append("ncid " + i + " " + nbc.getCid()).append("\n");
            sb.append("nlac " + i + " " + nbc.getLac()).append("\n");
            sb.append("nrssi " + i + " " + nbc.getRssi()).append("\n");
        }
        sb.append("===============================  upload gps lbs request debug end ===============================").append("\n");
        return sb.toString();
    }

    @Override
    public void debug() {
        if (debug) {
            Log.d(TAG, toString());
        }

    }


}
