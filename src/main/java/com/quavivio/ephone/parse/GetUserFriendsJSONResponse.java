/*
 * Turns a friends-list reply into an ArrayList of User objects for getMyFriends. Each "data"
 * element wraps a "user" object together with the friend's last heartbeat time and position.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回查看好友列表的结果
 * 
 */
public class GetUserFriendsJSONResponse extends JSONResponse {
	private static final String TAG = "GetUserFriendsJSONResponse";

	public GetUserFriendsJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data") ? jsonObj.getJSONArray("data")
				: null;
		if (array != null) {
			ArrayList<User> friends = new ArrayList<User>();
			// No element is guarded, so a malformed entry throws out of the constructor. Entries
			// lacking "user" are skipped, and without a "data" array data keeps the superclass
			// value.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				JSONObject obj = jsonObject.has("user") ? jsonObject
						.getJSONObject("user") : null;
				if (obj != null) {
					User user = new User(obj);
					// heart_time is read as epoch milliseconds; a missing time gives null, and
					// missing coordinates give 0.
					user.lastTime = jsonObject.has("heart_time") ? new Date(
							jsonObject.getLong("heart_time")) : null;
					user.longitude = jsonObject.has("lng") ? jsonObject
							.getDouble("lng") : 0;
					user.latitude = jsonObject.has("lat") ? jsonObject
							.getDouble("lat") : 0;
					friends.add(user);
				}
			}
			data = friends;
		}
	}
	public ArrayList<User> getMyFriends() {
		ArrayList<User> friends = null;
		try {
			friends = (ArrayList<User>) data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return friends;
	}
}
