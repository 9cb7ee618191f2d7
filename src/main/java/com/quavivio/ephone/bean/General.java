/*
 * Response beans extend this class to inherit the success flag, the error code string and the
 * message.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

/**
 * 网络返回的基础对象
 */
public class General implements Serializable {

    private static final long serialVersionUID = 8108618851012283638L;

    public boolean success;
    public String errcode;
    public String msg;
}
