/*
 * Network response for a bus line query, carrying one sub-line, its descriptions, a reference
 * station and, for station searches, the list of buses.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

public class BusLine extends General {

    private static final long serialVersionUID = 3175365851880755676L;

    public BusSubLine busSubLine;
    public ArrayList<BusSubLineDes> busSubLineDesList;
    public BusStation busStationRef;
    public ArrayList<BusCar> busCarList;// 对于站搜索时候，要存储车的列表
}
