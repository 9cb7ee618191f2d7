/*
 * Maps one picture element onto a new MerchantPic: identifier and pixel dimensions as ints,
 * sysTime as a long, content and path as strings. Missing or null keys leave defaults. A present
 * key of the wrong type throws JSONException, which aborts the whole list in getMerchantPicList.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.MerchantPic;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantPicBuilder extends JSONBuilder<MerchantPic> {
	@Override
	public MerchantPic build(JSONObject jsonObject) throws JSONException {
		MerchantPic merchantPic = new MerchantPic();
		if(!jsonObject.isNull("id")) {
			merchantPic.id = jsonObject.getInt("id");
		}
		if(!jsonObject.isNull("content")) {
			merchantPic.content = jsonObject.getString("content");
		}
		if(!jsonObject.isNull("sysTime")) {
			merchantPic.sysTime = jsonObject.getLong("sysTime");
		}
		if(!jsonObject.isNull("path")) {
			merchantPic.path = jsonObject.getString("path");
		}
		if(!jsonObject.isNull("width")) {
			merchantPic.width = jsonObject.getInt("width");
		}
		if(!jsonObject.isNull("height")) {
			merchantPic.height = jsonObject.getInt("height");
		}
		return merchantPic;
	}
}
