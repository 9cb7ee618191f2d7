/*
 * Fills a MerchantUserComment from one comment object, including its author through UserBuilder.
 * The target is either supplied through setMuc before build or created on the first build and then
 * kept. Later builds on the same instance therefore overwrite that one object.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.MerchantUserComment;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantUserCommentBuilder extends JSONBuilder<MerchantUserComment> {
	private MerchantUserComment muc = null;
	
	public void setMuc(MerchantUserComment muc) {
		this.muc = muc;
	}
	
	@Override
	public MerchantUserComment build(JSONObject jsonObject) throws JSONException {
		// Created only when nothing was preset, so a bean passed to setMuc is kept. Fields absent
		// from the JSON keep their earlier values instead of being reset.
		if(null == muc) {
			muc = new MerchantUserComment();
		}
		if(!jsonObject.isNull("id")) {
			muc.id = jsonObject.getInt("id");
		}
		if(!jsonObject.isNull("content")) {
			muc.content = jsonObject.getString("content");
		}
		if(!jsonObject.isNull("sysTime")) {
			muc.sysTime = jsonObject.getLong("sysTime");
		}
		if(!jsonObject.isNull("source")) {
			muc.source = jsonObject.getString("source");
		}
		if(!jsonObject.isNull("city")) {
			muc.city = jsonObject.getString("city");
		}
		if(!jsonObject.isNull("user")) {
			muc.user = new UserBuilder().build(jsonObject.getJSONObject("user"));
		}
		return muc;
	}
}
