// Stand-in for the Baidu map SDK's MKGeocoderAddressComponent, written for this project.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city, district, street;
}
