/*
 * Fills a WeiboBind from six JSON keys, copying each one only when it is present and not null. As
 * with the other builders, the target from setWeiboBind, or the one made on the first build, is
 * reused by later builds.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.WeiboBind;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboBindBuilder extends JSONBuilder<WeiboBind> {
	/**
	 * Null until set or first build, then shared by all builds.
	 */
	private WeiboBind weiboBind;

	public void setWeiboBind(WeiboBind weiboBind) {
		this.weiboBind = weiboBind;
	}

	@Override
	public WeiboBind build(JSONObject json) throws JSONException {
		if (null == weiboBind) {
			weiboBind = new WeiboBind();
		}

		if(!json.isNull("userID")) {
			weiboBind.userID = json.getString("userID");
		}

		if(!json.isNull("p_type")) {
			weiboBind.p_type = json.getString("p_type");
		}

		if(!json.isNull("token")) {
			weiboBind.token = json.getString("token");
		}

		if(!json.isNull("openid")) {
			weiboBind.openid = json.getString("openid");
		}

		if(!json.isNull("expire_time")) {
			weiboBind.expire_time = json.getLong("expire_time");
		}

		if(!json.isNull("update_time")) {
			weiboBind.update_time = json.getLong("update_time");
		}

		return weiboBind;
	}
}
