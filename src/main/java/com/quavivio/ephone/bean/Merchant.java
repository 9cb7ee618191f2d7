/*
 * Serializable merchant position report: the merchant's User plus latitude, longitude, speed and a
 * heartbeat time.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 商业对象
 */
public class Merchant implements Serializable {

    private static final long serialVersionUID = 6200651050113585275L;

    public User user;
    public double lat;
    public double lng;
    public long speed;
    public long heart_time;
}
