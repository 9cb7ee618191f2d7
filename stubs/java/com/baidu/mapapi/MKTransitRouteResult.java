// Stand-in for the Baidu map SDK's MKTransitRouteResult, written for this project.
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRouteResult {
	private final List<MKTransitRoutePlan> plans;

	MKTransitRouteResult(List<MKTransitRoutePlan> plans) {
		this.plans = plans;
	}

	public int getNumPlan() { return plans.size(); }

	public MKTransitRoutePlan getPlan(int i) { return plans.get(i); }
}
