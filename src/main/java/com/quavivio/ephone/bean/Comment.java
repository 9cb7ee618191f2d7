/*
 * Serializable comment record holding its ids, text, device source and time, the place and
 * position it was made from, the acting user's id and User object, and a group id where 0 means no
 * group.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 评论对象
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 9020822210873001988L;
    public int id;
    public int pid;
    public int tid;
    public String content;
    public int type;
    public String source;// 评论设备来源

    public double lat;
    public double lng;
    public String userID;//这个字段对应正在操作者
    public User user;
    public long sysTime;// 评论时间
    public String place;
    public String city;
    public String loctype;
    public int qunId;//该twitter所属群的id，如果为0，表示不属于群。
}
