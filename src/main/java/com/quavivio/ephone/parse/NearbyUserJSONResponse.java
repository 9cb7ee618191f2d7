/*
 * Parses a nearby-users reply like the strangers reply but records more per user: last heartbeat,
 * system time, status, speed and position, all read from the element wrapping "user".
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyUserJSONResponse extends JSONResponse {
	public NearbyUserJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data")?jsonObj.getJSONArray("data"):null;
		// Without a "data" array, data is untouched; elements lacking "user" are skipped, and a
		// malformed one throws.
		if(array != null){
			List<User> friends = new ArrayList<User>();

			for(int i = 0; i < array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
				JSONObject userObj = obj.has("user")?obj.getJSONObject("user"):null;
				if(userObj != null){
					User user = new User(userObj);
					user.direction = obj.has("course") ? obj.getString("course") : null;
					user.lastTime = obj.has("heart_time") ? new Date(obj.getLong("heart_time")): null;
					// Both times are epoch milliseconds turned into a Date, or null when missing;
					// status defaults to null, and speed, kept as text, defaults to "-1".
					user.systime = obj.has("sys_time")? new Date(obj.getLong("sys_time")): null;
					user.status = obj.has("status")? obj.getString("status"): null;
					user.speed = obj.has("speed")? obj.getString("speed"): "-1";
					user.longitude = obj.has("lng") ? obj.getDouble("lng") : 0.0;
					user.latitude = obj.has("lat") ? obj.getDouble("lat") : 0.0;
					friends.add(user);
				}
			}
			
			data = friends;
		}
	}
	
	public List<User> getNearbyUsers(){
		List<User> friends = null;
		try{
			friends = (List<User>) data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return friends;
	}
}
