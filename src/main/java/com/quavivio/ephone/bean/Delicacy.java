/*
 * Serializable food record tying a tid and user to a restaurant's name, address and coordinates
 * and to one dish with an integer price.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 美食对象
 */
public class Delicacy implements Serializable {

    private static final long serialVersionUID = 1527811289192810436L;
    public int tid;
    public String userID;
    public int type; // 美食的类型，1是创建美食，2是浏览美食，3是分享美食
    public String restaurantName;
    public String restaurantAddress;
    public double restaurantLng;
    public double restaurantLat;
    public String dishName;
    public int dishPrice;
}
