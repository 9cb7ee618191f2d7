/*
 * Reads a User from the nested data.user object of a response, after JSONResponse handles the
 * whole object; if either level is missing, this constructor assigns nothing to data. getUser
 * casts data to User and returns null when the cast fails.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJSONResponse extends JSONResponse {

	public UserJSONResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject dataJsonObj = null;
		if ( json.has("data") ) {
			dataJsonObj = json.getJSONObject("data");
		}
		if( dataJsonObj != null ) {
			JSONObject userJsonObj = null;
			if ( dataJsonObj.has("user") ) {
				userJsonObj = dataJsonObj.getJSONObject("user");
			}
			if( userJsonObj != null ) {
				this.data = new User(userJsonObj);
			}
		}
	}
	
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
