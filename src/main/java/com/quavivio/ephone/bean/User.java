/*
 * Serializable user or device account record that extends General, so it can also stand alone as a
 * response. Besides the id and the account type, it holds the linked device ids, the online state
 * and last location time used for merchants, the post count and follow state, profile fields,
 * deletion state flags, coordinates with a heartbeat time, and optional merchant details.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 用户对象
 */
public class User extends General implements Serializable {

    private static final long serialVersionUID = -183507027157057108L;
    public String userID;
    public int type;// 类型 1易查询账号 2易查询设备 3商家账号 4商品设备
    public int tid;// 关联的设备
    public int cid;// 用户所对应的currentDev

    public boolean online;// 是否处于在线状态，主要是商用会有这个概念
    // 商用
    public long location_time;// 用于商家展示的最后更新时间，商家需特别处理

    // 添加用户时设备标识符
    public String id;

    // Twitter
    public int t_count;//twitter个数
    public String city;// 后台记录了所处的地点描述
    public boolean follow_me;// 如果我在它的关注列表中，则为true，否则错，默认是FALSE
    public long createTime;

    public String userName;// 用户昵称
    public String friendRemark;// 好友备注名称，不是user/mobileinfo/getinfo的接口的返回值，
    public boolean isDeled;
    public boolean isDeling;
    public String userType;

    public int sex;
    public String uHead;
    public String account;
    public String sign;
    public String email;
    public String address;
    public double lng;
    public double lat;
    public long heart_time;//展示设备好友离线时长

    public MerchantInfo merchantInfo;


    /**
     * Builds a single-line debug description of the user's main fields.
     */
    @Override
    public String toString() {
        return "User [userID=" + userID + ", type=" + type + ", tid=" + tid + ", cid=" + cid + ", online=" + online
                + ", id=" + id + ", t_count=" + t_count + ", city=" + city + ", follow_me=" + follow_me
                + ", createTime=" + createTime + ", sex=" + sex + ", uHead=" + uHead + ", account=" + account
                + ", userName=" + userName + "frindRemark, " + friendRemark + ", userType="
                + userType + ", sign=" + sign + ", email=" + email + ", address=" + address + ", location_time=" + location_time
                + ", lng=" + lng + ", lat=" + lat + ", heart_time=" + heart_time + ", isDeled=" + isDeled+", isDeling="+isDeling+"]";

    }
}
