/*
 * Serializable entry recording a searched bus line name and how many times it was searched.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

public class BusLineHistory implements Serializable {

    private static final long serialVersionUID = -6635533713363733125L;
    public String lineName;
    public int searchCount;
}
