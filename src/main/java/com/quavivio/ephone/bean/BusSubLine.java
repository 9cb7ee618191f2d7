/*
 * Serializable sub-line of a bus route, identified by sublineid, holding its stations and the
 * points of its drawn path.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class BusSubLine implements Serializable {

    private static final long serialVersionUID = -3823186631199562715L;
    public int sublineid;
    public ArrayList<BusStation> busStationList;
    public ArrayList<BusPath> busPathList;
}
