// Stand-in for the Baidu map SDK's MKPlanNode, written for this project: a transit end given by place name.
package com.baidu.mapapi;

public class MKPlanNode {
	public String name;
}
