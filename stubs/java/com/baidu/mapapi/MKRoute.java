// Stand-in for the Baidu map SDK's MKRoute, written for this project: a polyline (a walk or a bus line) with its steps.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	final ArrayList<GeoPoint> points;
	final List<MKStep> steps;
	private final int distance;

	MKRoute(List<GeoPoint> points, List<MKStep> steps) {
		this.points = new ArrayList<>(points);
		this.steps = steps;
		distance = length(points);
	}

	static int length(List<GeoPoint> pts) {
		double d = 0;
		for (int i = 1; i < pts.size(); i++) d += MapData.dist(pts.get(i - 1), pts.get(i));
		return (int) Math.round(d);
	}

	public ArrayList<ArrayList<GeoPoint>> getArrayPoints() {
		ArrayList<ArrayList<GeoPoint>> a = new ArrayList<>();
		a.add(points);
		return a;
	}

	public int getNumSteps() { return steps.size(); }

	public GeoPoint getStart() { return points.get(0); }

	public GeoPoint getEnd() { return points.get(points.size() - 1); }

	/** Metres. */
	public int getDistance() { return distance; }
}
