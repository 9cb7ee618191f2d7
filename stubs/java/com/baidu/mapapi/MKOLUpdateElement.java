// Stand-in for the Baidu map SDK's MKOLUpdateElement, written for this project.
package com.baidu.mapapi;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	/** Percent downloaded; 100 is done. */
	public int ratio;
}
