/*
 * Serializable dish entry with an id, name, cuisine, characteristic and a system timestamp.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 一道菜对象
 */
public class Dishes implements Serializable {

    private static final long serialVersionUID = 3185452870816687501L;
    public int id;
    public String name;
    public String cuisine;
    public String characteristic;
    public long sysTime;
}
