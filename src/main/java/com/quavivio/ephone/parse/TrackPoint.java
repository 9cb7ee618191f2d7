/*
 * A location sample held in public fields; lat and lng also back the IPathPoint getters, so
 * callers can read coordinates through that interface.
 */
package com.quavivio.ephone.parse;

import java.io.Serializable;

/**
 * 轨迹点
 */
public class TrackPoint implements IPathPoint, Serializable {
	public String userID;
	public long gps_time;
	public long sys_time;
	public double lat;
	public double lng;
	public int course;
	public int speed;
	public long heart_time;
	
	
	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getLng() {
		return lng;
	}

}
