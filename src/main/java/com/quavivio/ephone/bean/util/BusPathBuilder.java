/*
 * Reads one coordinate point into a new BusPath, setting lng and lat only when each key is present
 * and not JSON null.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.BusPath;

import org.json.JSONException;
import org.json.JSONObject;

public class BusPathBuilder extends JSONBuilder<BusPath> {

	@Override
	public BusPath build(JSONObject json) throws JSONException {
		BusPath path = new BusPath();
		if (!json.isNull("lng")) {
			path.lng = json.getDouble("lng");
		}
		if (!json.isNull("lat")) {
			path.lat = json.getDouble("lat");
		}

		return path;
	}
}
