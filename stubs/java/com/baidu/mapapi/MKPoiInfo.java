// Stand-in for the Baidu map SDK's MKPoiInfo, written for this project.
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name, uid, address, city, phoneNum;
	/** 0 place, 2 bus line, 4 subway line. */
	public int ePoiType;
	public GeoPoint pt;
}
