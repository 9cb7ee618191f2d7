/*
 * Maps one merchant-list element onto a fresh Merchant, reading timing and speed as longs,
 * coordinates as doubles and the nested user through UserBuilder. Any key that is absent or JSON
 * null leaves that field at its default.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.Merchant;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantBuilder extends JSONBuilder<Merchant> {
	@Override
	public Merchant build(JSONObject jsonObject) throws JSONException {
		Merchant merchant = new Merchant();
		if(!jsonObject.isNull("heart_time")) {
			merchant.heart_time = jsonObject.getLong("heart_time");
		}
		if(!jsonObject.isNull("speed")) {
			merchant.speed = jsonObject.getLong("speed");
		}
		if(!jsonObject.isNull("lng")) {
			merchant.lng = jsonObject.getDouble("lng");
		}
		if(!jsonObject.isNull("lat")) {
			merchant.lat = jsonObject.getDouble("lat");
		}
		if(!jsonObject.isNull("user")) {
			merchant.user = new UserBuilder().build(jsonObject.getJSONObject("user"));
		}
		return merchant;
	}
}
