/*
 * One serializable point of a bus route's drawn path, kept both as raw coordinates and as a map
 * GeoPoint.
 */
package com.quavivio.ephone.bean;

import com.baidu.mapapi.GeoPoint;

import java.io.Serializable;

public class BusPath implements Serializable {

    private static final long serialVersionUID = 5809151293737026718L;
    public double lat;
    public double lng;
    public GeoPoint geoPoint;
}
