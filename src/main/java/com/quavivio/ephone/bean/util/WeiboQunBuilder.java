/*
 * Builds a WeiboQun from the id and name keys, creating a new instance on every call, unlike the
 * builders that keep and reuse their target.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.WeiboQun;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboQunBuilder extends JSONBuilder<WeiboQun> {

    @Override
    public WeiboQun build(JSONObject json) throws JSONException {
    	WeiboQun weiboQun = new WeiboQun();
        if(!json.isNull("id")) {
        	weiboQun.id = json.getInt("id");
        }
        if(!json.isNull("name")) {
        	weiboQun.name = json.getString("name");
        }
        return weiboQun;
    }

}
