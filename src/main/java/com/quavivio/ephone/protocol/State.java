/*
 * Encodes the phone alarm state and the GPS fix state into one byte by OR-ing them, and splits
 * such a byte back into the two states with bit masks.
 */
package com.quavivio.ephone.protocol;

import java.io.IOException;

public class State extends BytePackage {
	public static final int NORMAL = 0x00;
	public static final int VIBRATION_ALARM = 0x01;
	public static final int NO_POWER_ALARM = 0x10;
	public static final int SOS_ALARM = 0x20;
	public static final int SHUTDOWN_ALARM = 0x18;
	public static final int VIBRATION_ALARM_2 = 0x28;
	public static final int GPS_FIX = 0x40;
	public static final int GPS_NO_FIX = 0x00;

	public int phoneState;
	public int gpsState;

	public int getPhoneState() {
		return phoneState;
	}

	public void setPhoneState(int phoneState) {
		this.phoneState = phoneState;
	}

	public int getGpsState() {
		return gpsState;
	}

	public void setGpsState(int gpsState) {
		this.gpsState = gpsState;
	}

	@Override
	public byte[] pack() throws IOException {
		return new byte[] { (byte) (phoneState | gpsState) };
	}

	public static State unpack(byte[] bytes) throws IOException {
		State state = new State();
		// Mask 56 keeps bits 3 to 5 and mask 64 keeps bit 6, so byte 0x60 gives phoneState
		// SOS_ALARM and gpsState GPS_FIX. An empty array throws ArrayIndexOutOfBoundsException.
		state.setPhoneState(bytes[0] & 56);
		state.setGpsState(bytes[0] & 64);

		return state;
	}

	@Override
	public int length() {
		return 1;
	}
}
