/*
 * Turns one JSON object into a new BusStation, copying id, name, lng and lat when present and not
 * null; a missing key leaves that field unchanged rather than failing.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.BusStation;

import org.json.JSONException;
import org.json.JSONObject;

public class BusStationBuilder extends JSONBuilder<BusStation> {

	@Override
	public BusStation build(JSONObject json) throws JSONException {
		BusStation station = new BusStation();
		if (!json.isNull("id")) {
			station.id = json.getInt("id");
		}
		if (!json.isNull("name")) {
			station.name = json.getString("name");
		}
		if (!json.isNull("lng")) {
			station.lng = json.getDouble("lng");
		}
		if (!json.isNull("lat")) {
			station.lat = json.getDouble("lat");
		}
		return station;
	}
}
