// Stand-in for the Baidu map SDK's MKLine, written for this project: one ride of a transit plan.
package com.baidu.mapapi;

import java.util.List;

public class MKLine {
	private final String title;
	private final MKPoiInfo on, off;
	final List<GeoPoint> points;
	final int distance;

	MKLine(String title, MKPoiInfo on, MKPoiInfo off, List<GeoPoint> points) {
		this.title = title;
		this.on = on;
		this.off = off;
		this.points = points;
		distance = MKRoute.length(points);
	}

	public String getTitle() { return title; }

	/** Stops ridden past the boarding stop, the get-off stop included. */
	public int getNumViaStops() { return points.size() - 1; }

	public MKPoiInfo getGetOnStop() { return on; }

	public MKPoiInfo getGetOffStop() { return off; }
}
