/*
 * Network response carrying the merchant user comments in a list next to the inherited result
 * fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

public class MerchantUserCommentList extends General {

    private static final long serialVersionUID = -2183836868167551207L;
    public ArrayList<MerchantUserComment> merchantUserCommentList;
}
