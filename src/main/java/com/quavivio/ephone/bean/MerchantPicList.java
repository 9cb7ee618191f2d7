/*
 * Network response carrying a list of merchant pictures alongside the inherited result fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

public class MerchantPicList extends General {

    private static final long serialVersionUID = 6612136353007577432L;
    public ArrayList<MerchantPic> merchantPicList;
}
