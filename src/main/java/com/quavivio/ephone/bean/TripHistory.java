/*
 * Serializable trip record that also implements IPathPoint, returning its own lat and lng fields
 * from the interface getters so that a trip can be handled wherever a path point is expected.
 */
package com.quavivio.ephone.bean;

import com.quavivio.ephone.parse.IPathPoint;

import java.io.Serializable;

/**
 * 行程记录对象
 */
public class TripHistory implements Serializable, IPathPoint {

    private static final long serialVersionUID = -7299158933035572290L;
    public int id;
    public long sysTime;
    public String content;
    public double lat;
    public double lng;
    public String path;
    public String ttype;

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }
}
