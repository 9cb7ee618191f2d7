/*
 * Serializable merchant picture entry with its path, width and height, caption content and system
 * time.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;

public class MerchantPic implements Serializable {

    private static final long serialVersionUID = 1218608122135477111L;
    public int id;
    public String path;
    public int width;
    public int height;
    public long sysTime;
    public String content;
}
