/*
 * Network response that adds a list of dishes to the inherited success, error code and message
 * fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

/**
 * 多个菜名的返回对象
 */
public class DishesList extends General {

    private static final long serialVersionUID = 1731186999753168787L;
    public ArrayList<Dishes> dishesList;
}
