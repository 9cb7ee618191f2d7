/*
 * Parses a friend-request reply: after the shared response fields are read, a "data" object, when
 * present, becomes a User that getUser hands back.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友返回结果
 *
 */
public class AddFriendJSONResponse extends JSONResponse {

	public AddFriendJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONObject obj = jsonObj.has("data")?jsonObj.getJSONObject("data"):null;
		if(obj != null){
			data = new User(obj);
		}
	}

	public User getUser(){
		User user = null;
		try{
			user = (User)data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return user;
	}
}
