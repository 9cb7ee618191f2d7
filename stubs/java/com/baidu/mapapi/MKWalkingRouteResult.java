// Stand-in for the Baidu map SDK's MKWalkingRouteResult, written for this project: no such search is made here, so it carries nothing.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
