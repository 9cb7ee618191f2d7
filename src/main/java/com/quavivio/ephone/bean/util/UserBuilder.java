/*
 * Populates a User from a JSON object with the same rules as the other builders here: a key is
 * copied only when present and not null, and the target set by setUser, or created on the first
 * build, is reused and returned by every later build. Unlike TwitterBuilder, coordinates are read
 * directly as doubles. merchant_info is delegated to a fresh MerchantInfoBuilder.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBuilder extends JSONBuilder<User> {

	private User user;

	public void setUser(User user)
	{
		this.user = user;
	}

	@Override
	public User build(JSONObject json) throws JSONException {

		if (null == user) {
			user = new User();
		}

		if (!json.isNull("id")) {
			user.id = json.getString("id");
		}
		if (!json.isNull("t_count")) {
			user.t_count = json.getInt("t_count");
		}
		if (!json.isNull("city")) {
			user.city = json.getString("city");
		}
		if (!json.isNull("follow_me")) {
			user.follow_me = json.getBoolean("follow_me");
		}
		if (!json.isNull("createTime")) {
			user.createTime = json.getLong("createTime");
		}
		if (!json.isNull("sex")) {
			user.sex = json.getInt("sex");
		}
		if (!json.isNull("uHead")) {
			user.uHead = json.getString("uHead");
		}
		if (!json.isNull("account")) {
			user.account = json.getString("account");
		}
		if (!json.isNull("userName")) {
			user.userName = json.getString("userName");
		}
		// The JSON key is spelled frindRemark and feeds the friendRemark field.
		if (!json.isNull("frindRemark")) {
			user.friendRemark = json.getString("frindRemark");
		}
		if (!json.isNull("userType")) {
			user.userType = json.getString("userType");
		}
		if (!json.isNull("sign")) {
			user.sign = json.getString("sign");
		}
		if (!json.isNull("email")) {
			user.email = json.getString("email");
		}
		if (!json.isNull("address")) {
			user.address = json.getString("address");
		}
		if (!json.isNull("location_time")) {
			user.location_time = json.getLong("location_time");
		}
		if (!json.isNull("lng")) {
			user.lng = json.getDouble("lng");
		}
		if (!json.isNull("lat")) {
			user.lat = json.getDouble("lat");
		}
		if (!json.isNull("online")) {
			// Only the value 1 marks the user online; 0 or any other integer gives false.
			user.online = json.getInt("online") == 1 ? true : false;
		}
		if (!json.isNull("merchant_info")) {
			user.merchantInfo = new MerchantInfoBuilder().build(json.getJSONObject("merchant_info"));
		}
			
		return user;
	}
}
