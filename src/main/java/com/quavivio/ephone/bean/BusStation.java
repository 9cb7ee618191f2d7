/*
 * Serializable bus stop with an id and a name, and its location as raw latitude and longitude plus
 * a map GeoPoint.
 */
package com.quavivio.ephone.bean;

import com.baidu.mapapi.GeoPoint;

import java.io.Serializable;

public class BusStation implements Serializable {

    private static final long serialVersionUID = -1299138257753372791L;
    public int id;
    public double lat;
    public double lng;
    public GeoPoint geoPoint;
    public String name;
}
