// Stand-in for the Baidu map SDK's MKPoiResult, written for this project: one page of a POI search.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois;
	private final int pages, index;

	MKPoiResult(ArrayList<MKPoiInfo> pois, int pages, int index) {
		this.pois = pois;
		this.pages = pages;
		this.index = index;
	}

	public ArrayList<MKPoiInfo> getAllPoi() { return pois; }

	public int getNumPages() { return pages; }

	public int getPageIndex() { return index; }
}
