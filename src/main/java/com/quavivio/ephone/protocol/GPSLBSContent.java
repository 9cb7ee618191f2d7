/*
 * Encodes a location report as bytes: one byte each for version, the combined state, voltage level
 * and GSM level, then a 16-byte GpsStatus block and a variable-length LBSData block. Each nested
 * part packs itself, and the outer pack copies their bytes in that order. So state, gpsStatus and
 * lbsData must be set before pack is called, and gpsStatus and lbsData before length is called.
 */
package com.quavivio.ephone.protocol;

import android.telephony.NeighboringCellInfo;

import com.quavivio.ephone.util.ProtocolUtil;

import java.io.IOException;
import java.util.List;

public class GPSLBSContent extends BytePackage implements IContent {
	private int version = 0;
	private State state;
	private int voltageLevel;
	private int gsmLevel;
	private int ta;
	private GpsStatus gpsStatus;
	private LBSData lbsData;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getVoltageLevel() {
		return voltageLevel;
	}

	public void setVoltageLevel(int voltageLevel) {
		this.voltageLevel = voltageLevel;
	}

	public int getGsmLevel() {
		return gsmLevel;
	}

	public void setGsmLevel(int gsmLevel) {
		this.gsmLevel = gsmLevel;
	}

	public int getTa() {
		return ta;
	}

	public void setTa(int ta) {
		this.ta = ta;
	}

	public GpsStatus getGpsStatus() {
		return gpsStatus;
	}

	public void setGpsStatus(GpsStatus gpsStatus) {
		this.gpsStatus = gpsStatus;
	}

	public LBSData getLbsData() {
		return lbsData;
	}

	public void setLbsData(LBSData lbsData) {
		this.lbsData = lbsData;
	}

	@Override
	public int length() {
		return 4 + gpsStatus.length() + lbsData.length();
	}

	@Override
	public byte[] pack() throws IOException {
		// write keeps only the low 8 bits, so each of these ints takes one byte.
		dos.write(version);
		dos.write(state.pack());
		dos.write(voltageLevel);
		dos.write(gsmLevel);
		dos.write(gpsStatus.pack());
		dos.write(lbsData.pack());
		byte[] buf = bos.toByteArray();
		close();
		return buf;
	}

	/**
	 * Always 16 bytes: 4 for seconds, 1 for satellites, 4 for latitude, 4 for longitude, 1 for
	 * speed, and 2 for course and flags.
	 */
	public static class GpsStatus extends BytePackage {
		private static final int GPS_STATUS_BYTE_LENGTH = 16;

		public int date;
		public int satellites;
		public int latitude;
		public int longitude;
		public int speed;
		public boolean isGPSFix;
		public boolean isRealtime;
		public int direction;

		@Override
		public byte[] pack() throws IOException {
			dos.writeInt(date / 1000); // 毫秒转秒

			dos.write(satellites);

			// Only the magnitude is stored, scaled by 1,800,000, so 30 becomes 54,000,000; the
			// sign goes into the flag bits below.
			dos.writeInt(Math.abs(latitude) * 60 * 60 * 500);
			dos.writeInt(Math.abs(longitude) * 60 * 60 * 500);

			// Multiplies by 3.6 with integer truncation, so 10 becomes 36, and only the low byte
			// is written.
			dos.write(speed * 3600 / 1000);

			// 航向与定位、实时、经纬度方向标志位合并写入
			int temp = direction;
			// direction must stay below 1024 to keep bits 10 to 13 free for the flags. For
			// example, direction 90 with a fix, realtime, non-negative longitude and positive
			// latitude gives 90 | 0x1000 | 0x2000 | 0x400 = 0x345A.
			if (isGPSFix) {
				temp |= 1 << 12;
			}
			if (isRealtime) {
				temp |= 1 << 13;
			}
			if (longitude < 0) {
				temp |= 1 << 11;
			}
			// A latitude of exactly zero leaves bit 10 clear, the same as a negative one.
			if (latitude > 0) {
				temp |= 1 << 10;
			}
			// writeChar emits the low 16 bits, high byte first.
			dos.writeChar(temp);

			byte[] buf = bos.toByteArray();
			close();
			return buf;
		}

		@Override
		public int length() {
			return GPS_STATUS_BYTE_LENGTH;
		}
	}

	/**
	 * Serving cell plus neighbours: 11 fixed bytes and 6 more for each neighbouring cell.
	 */
	public static class LBSData extends BytePackage {
		private int cid = 0;
		private String imei = null;
		private int lac = 0;
		private int mcc = 0;
		private int mnc = 0;
		private List<NeighboringCellInfo> multiCell = null;
		private int rssi = 99;
		private int ta = 0;

		public int getCid() {
			return cid;
		}

		public void setCid(int cid) {
			this.cid = cid;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public int getLac() {
			return lac;
		}

		public void setLac(int lac) {
			this.lac = lac;
		}

		public int getMcc() {
			return mcc;
		}

		public void setMcc(int mcc) {
			this.mcc = mcc;
		}

		public int getMnc() {
			return mnc;
		}

		public void setMnc(int mnc) {
			this.mnc = mnc;
		}

		public List<NeighboringCellInfo> getMultiCell() {
			return multiCell;
		}

		public void setMultiCell(List<NeighboringCellInfo> multiCell) {
			this.multiCell = multiCell;
		}

		public int getRssi() {
			return rssi;
		}

		public void setRssi(int rssi) {
			this.rssi = rssi;
		}

		@Override
		public byte[] pack() throws IOException {
			dos.write(ta); // TA
			dos.writeChar(mcc); // MCC
			dos.write(mnc); // MNC
			dos.writeChar(lac); // LAC
			// Only bytes 1 to 3 of the four-byte form of cid are written, and neighbour cell ids
			// are cut the same way.
			byte[] buf = ProtocolUtil.intTo4Byte(cid);
			dos.write(buf, 1, 3);
			dos.write(rssi);
			// A null or empty list still writes a zero count byte, which keeps the fixed part at
			// 11 bytes.
			if (multiCell != null && multiCell.size() != 0) {
				dos.write(multiCell.size()); // N

				for (NeighboringCellInfo cell : multiCell) {
					dos.writeChar(cell.getLac());
					buf = ProtocolUtil.intTo4Byte(cell.getCid());
					dos.write(buf, 1, 3);
					dos.write(cell.getRssi());
				}
			} else {
				dos.write(0);
			}
			buf = bos.toByteArray();
			close();
			return buf;
		}

		@Override
		public int length() {
			// Mirrors pack byte for byte, so two neighbours give 11 + 2 * 6 = 23.
			return multiCell != null && multiCell.size() != 0 ? 11 + multiCell.size() * (2 + 3 + 1) : 11;
		}

		public int getTa() {
			return ta;
		}

		public void setTa(int ta) {
			this.ta = ta;
		}

	}

	public static final int BATTERY_VERY_LOW = 0;

	public static final int BATTERY_LOW = 3;

	public static final int BATTERY_NORMAL = 4;

	public static final int BATTERY_HIGH = 5;

	public static final int BATTERY_LOW_NO_SMS_TEL = 1;

	public static final int BATTERY_LOW_ALARM = 2;

	public static final int BATTERY_FULL = 6;

	public static final int GSM_VERY_LOW_SIGNAL = 1;

	public static final int GSM_LOW_SIGNAL = 2;

	public static final int GSM_FINE_SIGNAL = 3;

	public static final int GSM_NO_SIGNAL = 0;

	public static final int GSM_STRONG_SIGNAL = 4;

}
