/*
 * Turns a nearby-strangers reply into a List of User objects for getNearbyUsers; each "data"
 * element wraps a "user" object plus movement data.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyStrangerJSONResponse extends JSONResponse {
	public NearbyStrangerJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data")?jsonObj.getJSONArray("data"):null;
		if(array != null){
			int size = array.length();
			List<User> friends = new ArrayList<User>();

			for(int i = 0; i < size; i++){
				JSONObject obj = array.getJSONObject(i);
				JSONObject userObj = obj.has("user")?obj.getJSONObject("user"):null;
				// Elements without "user" are dropped. The course is kept as a string, and
				// heart_time becomes a Date from epoch milliseconds. Position comes from the
				// wrapping element and is 0.0 when absent.
				if(userObj != null){
					User user = new User(userObj);
					user.direction = obj.has("course") ? obj.getString("course") : null;
					user.lastTime = obj.has("heart_time") ? new Date(obj.getLong("heart_time")): null;
					user.longitude = obj.has("lng") ? obj.getDouble("lng") : 0.0;
					user.latitude = obj.has("lat") ? obj.getDouble("lat") : 0.0;
					friends.add(user);
				}
			}
			
			data = friends;
		}
	}
	
	/**
	 * The cast only checks for a List; a value of another class is printed and null is returned.
	 */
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
