// Stand-in for the Baidu map SDK's MKOLSearchRecord, written for this project.
package com.baidu.mapapi;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	/** Package size in bytes. */
	public int size;
}
