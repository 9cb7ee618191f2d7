/*
 * Network response adding a list of merchants to the inherited result fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

public class MerchantList extends General {

    private static final long serialVersionUID = -298980280880381718L;
    public ArrayList<Merchant> merchantList;
}
