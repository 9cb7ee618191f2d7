/*
 * Turns one trip-history element into a new TripHistory, copying id, server time, coordinates and
 * the content, path and ttype strings when each key is present and not null. getTripHistoryList
 * calls it once per array element. Because it keeps no state, each call yields an independent
 * object.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.TripHistory;

import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryBuilder extends JSONBuilder<TripHistory> {
	@Override
	public TripHistory build(JSONObject jsonObject) throws JSONException {
		TripHistory tripHistory = new TripHistory();
		if(!jsonObject.isNull("id")) {
			tripHistory.id = jsonObject.getInt("id");
		}
		if(!jsonObject.isNull("sysTime")) {
			tripHistory.sysTime = jsonObject.getLong("sysTime");
		}
		if(!jsonObject.isNull("lng")) {
			tripHistory.lng = jsonObject.getDouble("lng");
		}
		if(!jsonObject.isNull("lat")) {
			tripHistory.lat = jsonObject.getDouble("lat");
		}
		if(!jsonObject.isNull("content")) {
			tripHistory.content = jsonObject.getString("content");
		}
		if(!jsonObject.isNull("path")) {
			tripHistory.path = jsonObject.getString("path");
		}
		if(!jsonObject.isNull("ttype")) {
			tripHistory.ttype = jsonObject.getString("ttype");
		}
		return tripHistory;
	}
}
