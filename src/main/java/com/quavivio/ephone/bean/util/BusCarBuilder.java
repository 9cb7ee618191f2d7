/*
 * Copies up to seven keys from one JSON object into a new BusCar, setting a field only when its
 * key is present and not JSON null; any other field keeps the value the new BusCar starts with.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.BusCar;

import org.json.JSONException;
import org.json.JSONObject;

public class BusCarBuilder extends JSONBuilder<BusCar> {

	@Override
	public BusCar build(JSONObject json) throws JSONException {
		BusCar car = new BusCar();
		if (!json.isNull("carid")) {
			car.carid = json.getInt("carid");
		}
		if (!json.isNull("name")) {
			car.name = json.getString("name");
		}
		if (!json.isNull("course")) {
			car.course = json.getInt("course");
		}
		if (!json.isNull("distance")) {
			// distance and waittime are read as longs; a value that cannot be read as a number
			// makes getLong throw JSONException, which ends build.
			car.distance = json.getLong("distance");
		}
		if (!json.isNull("waittime")) {
			car.waittime = json.getLong("waittime");
		}
		if (!json.isNull("lng")) {
			car.lng = json.getDouble("lng");
		}
		if (!json.isNull("lat")) {
			car.lat = json.getDouble("lat");
		}
		return car;
	}

}
