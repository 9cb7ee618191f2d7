// Stand-in for the Baidu map SDK's MKBusLineResult, written for this project.
package com.baidu.mapapi;

public class MKBusLineResult {
	private final MKRoute route;

	MKBusLineResult(MKRoute route) {
		this.route = route;
	}

	public MKRoute getBusRoute() { return route; }

	public MKStep getStation(int i) { return route.steps.get(i); }
}
