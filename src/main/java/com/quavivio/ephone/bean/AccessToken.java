/*
 * Serializable holder for a login result: the access token with its lifetime and type, the user's
 * identifiers, and flags that only the WeChat login or third-party share flows use.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

public class AccessToken implements Serializable {

    private static final long serialVersionUID = -1089259687191600711L;

    public String accessToken;

    public long expiresIn;

    public String type;

    public String userID;

    public String openId;

    // 以下两个仅微信登录时使用，其他登录模式不使用
    // 使用对象为微信登录
    public String uid;

    public boolean isBind;

    // 仅第三方平台分享使用，其他登录注册模式都不使用
    public boolean isShare;

    // 过期时间，此参数由登陆接口响应服务时间戳动态计算得出
    public long expiresIn2;

}
