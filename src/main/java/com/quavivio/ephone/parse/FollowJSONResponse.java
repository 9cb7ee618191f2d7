/*
 * Reads a tracking reply whose "data" object becomes a TrackPoint holding course, speed, position,
 * three timestamps and a user id.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowJSONResponse extends JSONResponse {
	public TrackPoint point;
	
	/**
	 * This constructor leaves point null.
	 */
	public FollowJSONResponse(){}
	
	public FollowJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONObject obj = jsonObj.has("data")?jsonObj.getJSONObject("data"):null;
		// Without a "data" object point stays null; each missing key inside it gives 0, or the
		// empty string for userID.
		if(obj != null){
			point = new TrackPoint();
			point.course = obj.has("course")?obj.getInt("course"):0;
			point.speed = obj.has("speed")?obj.getInt("speed"):0;
			point.lat = obj.has("lat")?obj.getDouble("lat"):0;
			point.lng = obj.has("lng")?obj.getDouble("lng"):0;
			point.gps_time = obj.has("gps_time")?obj.getLong("gps_time"):0;
			point.heart_time = obj.has("heart_time")?obj.getLong("heart_time"):0;
			point.sys_time = obj.has("sys_time")?obj.getLong("sys_time"):0;
			point.userID = obj.has("userID")?obj.getString("userID"):"";
		}
	}
}
