/*
 * Serializable business profile of a merchant, with its name, description, address, phone number,
 * type and city all as strings.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

public class MerchantInfo implements Serializable {

    private static final long serialVersionUID = 5560590818276610931L;
    public String name;
    public String description;
    public String address;
    public String phone_num;
    public String m_type; // 类型
    public String city;
}
