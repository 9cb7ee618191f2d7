/*
 * Network response carrying the groups as a list next to the inherited result fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

public class WeiboQunList extends General {

    private static final long serialVersionUID = 1292519766259488575L;
    public ArrayList<WeiboQun> weiboQunList;
}
