/*
 * Serializable record of one bus, with its position as raw latitude and longitude plus a map
 * GeoPoint, its heading and car id, and its distance and wait relative to a station.
 */
package com.quavivio.ephone.bean;

import com.baidu.mapapi.GeoPoint;

import java.io.Serializable;

public class BusCar implements Serializable {

    private static final long serialVersionUID = 6316218901216117661L;
    public double lat;
    public double lng;
    public GeoPoint geoPoint;
    public int course;
    public int carid;
    public String name;
    public String direction;
    public String stationRefName;// 当前站的名字
    public String lineName;// 一个站可能有几条线路，lineName是搜索的线路名称
    public String runTime;
    public long distance; // 距离当前站的位置
    public long waittime; // 距离当前站需等待的时间
}
