/*
 * Network response wrapping a list of trip records together with the inherited result fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

/**
 * 行程记录列表的返回对象
 */
public class TripHistoryList extends General {

    private static final long serialVersionUID = 8600139171100364068L;
    public ArrayList<TripHistory> tripHistoryList;

}
