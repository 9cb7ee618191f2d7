/*
 * Fills a new Delicacy from one JSON object describing a restaurant and one dish, copying each key
 * only when present and not null.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.Delicacy;

import org.json.JSONException;
import org.json.JSONObject;

public class DelicacyBuilder extends JSONBuilder<Delicacy>{

	@Override
	public Delicacy build(JSONObject json) throws JSONException {
		Delicacy delicacy = new Delicacy();
		// JSON keys are shorter than the field names: restaurant goes to restaurantName, address
		// to restaurantAddress, dish to dishName.
		if (!json.isNull("restaurant")) {
			delicacy.restaurantName = json.getString("restaurant");
		}
		if (!json.isNull("address")) {
			delicacy.restaurantAddress = json.getString("address");
		}
		if (!json.isNull("lng")) {
			delicacy.restaurantLng = json.getDouble("lng");
		}
		if (!json.isNull("lat")) {
			delicacy.restaurantLat = json.getDouble("lat");
		}
		if (!json.isNull("dish")) {
			delicacy.dishName = json.getString("dish");
		}
		if (!json.isNull("price")) {
			// price is read as an int here, so any fractional part is not kept in dishPrice.
			delicacy.dishPrice = json.getInt("price");
		}
		return delicacy;
	}

}
