/*
 * Serializable timetable and fare description of one bus sub-line, sharing the sublineid field
 * with BusSubLine, with a direction flag, start and end stations, operator, city code and master
 * id.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

public class BusSubLineDes implements Serializable {

    private static final long serialVersionUID = -7385558720091151687L;
    public String line_name;
    public String begin_time;
    public String end_time;
    public int sublineid;
    public int direction; //1为上行，0为下行
    public String description;
    public String bus_company;
    public double price;
    public String remark;
    public String start_station;
    public String end_station;
    public String city_code;
    public int master_id;
}
