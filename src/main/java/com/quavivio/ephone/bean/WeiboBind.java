/*
 * Response describing one social account binding: the user id, platform type, open id, token, and
 * the update and expiry times.
 */
package com.quavivio.ephone.bean;

/**
 * 绑定微博的Bean
 */
public class WeiboBind extends General {

    private static final long serialVersionUID = 8191303932061018167L;
    public String userID;
    public String p_type;
    public String openid;
    public String token;
    public long update_time;
    public long expire_time;

}
