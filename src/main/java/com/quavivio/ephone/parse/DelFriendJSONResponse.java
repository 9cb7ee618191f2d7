/*
 * Reads a delete-friend reply exactly as the add-friend reply, so getUser returns the parsed User.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除好友返回结果
 *
 */
public class DelFriendJSONResponse extends AddFriendJSONResponse {

	public DelFriendJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
	}
}
