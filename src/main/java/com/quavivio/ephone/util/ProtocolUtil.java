package com.quavivio.ephone.util;

/**
 * Byte helpers of the binary socket protocol; multi-byte values are big-endian.
 */
public class ProtocolUtil {

	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * Packs up to 16 digits into 8 bytes of BCD, high nibble first, left-padded with '0'
	 * (a 15-digit IMEI "861234..." becomes 08 61 23 ...). Longer strings keep their last 16 digits.
	 */
	public static byte[] str2Bcd(String s) {
		String d = s == null ? "" : s;
		if (d.length() > 16) {
			d = d.substring(d.length() - 16);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = d.length(); i < 16; i++) {
			sb.append('0');
		}
		d = sb.append(d).toString();
		byte[] bcd = new byte[8];
		for (int i = 0; i < 8; i++) {
			bcd[i] = (byte) ((nibble(d.charAt(2 * i)) << 4) | nibble(d.charAt(2 * i + 1)));
		}
		return bcd;
	}

	private static int nibble(char c) {
		int v = Character.digit(c, 16);
		return v < 0 ? 0 : v;
	}

	/**
	 * Two digits per byte, e.g. {0x12, 0x34} gives "1234".
	 */
	public static String bcd2Str(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] intTo4Byte(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/**
	 * The 4-byte big-endian form of a scaled coordinate (minutes x 30000).
	 */
	public static byte[] intToHexBytes(int v) {
		return intTo4Byte(v);
	}
}
