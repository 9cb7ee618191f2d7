/*
 * Parses a web registration response: after JSONResponse handles the whole object, a "data"
 * object, if present, is read as a User.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过网站注册用户返回的数据模型
 * 
 */
public class WebregistJSONResponse extends JSONResponse {
    private static final long serialVersionUID = 3507311956216318715L;

    public WebregistJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject dataJsonObj = null;
        if (json.has("data")) {
            dataJsonObj = json.getJSONObject("data");
        }

        if (dataJsonObj != null) {
            this.data = new User(dataJsonObj);
        }
    }

    /**
     * Returns the User parsed above; if data holds another type, the failed cast is printed and
     * null returned.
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
