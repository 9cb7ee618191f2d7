/*
 * User comment on a merchant; because it extends General, each comment also carries the success,
 * error code and message fields.
 */
package com.quavivio.ephone.bean;

/**
 * 商家用户评论
 */
public class MerchantUserComment extends General {

    private static final long serialVersionUID = 7525532816532669705L;
    public int id;
    public String content;
    public String source;// 评论设备来源
    public String city;
    public User user;
    public long sysTime;// 评论时间
}
