/*
 * Fills a new Dishes from one JSON object, copying id, sysTime, cuisine, name and characteristic
 * when each is present and not null.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.Dishes;

import org.json.JSONException;
import org.json.JSONObject;

public class DishesBuilder extends JSONBuilder<Dishes> {

	@Override
	public Dishes build(JSONObject json) throws JSONException {
		Dishes dishes = new Dishes();
		if (!json.isNull("id")) {
			dishes.id = json.getInt("id");
		}
		if (!json.isNull("sysTime")) {
			// sysTime is read with getLong, so values too large for an int are kept.
			dishes.sysTime = json.getLong("sysTime");
		}
		if (!json.isNull("cuisine")) {
			dishes.cuisine = json.getString("cuisine");
		}
		if (!json.isNull("name")) {
			dishes.name = json.getString("name");
		}
		if (!json.isNull("characteristic")) {
			dishes.characteristic = json.getString("characteristic");
		}
		return dishes;
	}

}
