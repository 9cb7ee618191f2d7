// Stand-in for the Baidu map SDK's MKAddrInfo, written for this project.
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
}
