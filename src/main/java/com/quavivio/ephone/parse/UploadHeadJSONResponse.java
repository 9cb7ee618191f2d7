/*
 * Reads a User straight from the "data" object of a head image upload response, after JSONResponse
 * handles the whole object; without "data" this constructor assigns nothing to data.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像 返回数据
 */
public class UploadHeadJSONResponse extends JSONResponse {

    public UploadHeadJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject dataJsonObj = null;
        if ( json.has("data") ) {
            dataJsonObj = json.getJSONObject("data");
        }
        if( dataJsonObj != null ) {
            this.data = new User(dataJsonObj);
        }
    }
    
    /**
     * A failing cast is caught here and gives null.
     */
    public User getUser() {
    	User user = null;
    	try {
    		user = (User) this.data;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return user;
    }
}
