/*
 * Serializable group entry with an id, a name and a selection flag.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 设备的所有微群Bean
 */
public class WeiboQun implements Serializable {

    private static final long serialVersionUID = 7287925185625163030L;
    public int id;
    public String name;
    public boolean isSelected;
}
