/*
 * Post record that extends General, so a single post can also serve as a response; it carries
 * content, media path and size, location, counts, its comments and group id, plus the author and
 * food details attached when posts are queried.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Twitter extends General implements Serializable {

    private static final long serialVersionUID = 6827383878023962118L;
    public int id;
    public String userID;
    public int type;
    public double lat;
    public double lng;
    public String content;
    public String extend;
    public int recount;
    public long sysTime;
    public String source;
    public boolean liked;
    public int height;
    public int width;
    public int likecount;
    public String path;
    public String place;
    public String loctype;
    public String city;
    public String ttype;
    public String mileage;
    public int cmtCount;//评论个数，本人用

   public ArrayList<Comment> commentList;

   public int qunId;

   //以下信息为查询Twitter所带的两个信息
   public User user;
   public Delicacy delicacy;

   public long from;//表示一个时间区间的拉取，前一次拉取的开始时间
   public long to;//表示一个时间区间的拉取，后一次拉取的结束时间
}
