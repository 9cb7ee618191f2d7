/*
 * Copies a merchant record's descriptive text fields onto a new MerchantInfo, each only when its
 * key is present and not JSON null. Otherwise the field keeps its default. The builder holds no
 * state and each call creates its own MerchantInfo, so one instance can serve any number of
 * records.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.MerchantInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantInfoBuilder extends JSONBuilder<MerchantInfo> {
	@Override
	public MerchantInfo build(JSONObject jsonObject) throws JSONException {
		MerchantInfo mInfo = new MerchantInfo();
		if(!jsonObject.isNull("m_type")) {
			mInfo.m_type = jsonObject.getString("m_type");
		}
		if(!jsonObject.isNull("name")) {
			mInfo.name = jsonObject.getString("name");
		}
		if(!jsonObject.isNull("city")) {
			mInfo.city = jsonObject.getString("city");
		}
		if(!jsonObject.isNull("address")) {
			mInfo.address = jsonObject.getString("address");
		}
		if(!jsonObject.isNull("phone_num")) {
			mInfo.phone_num = jsonObject.getString("phone_num");
		}
		if(!jsonObject.isNull("description")) {
			mInfo.description = jsonObject.getString("description");
		}
		return mInfo;
	}
}
