/*
 * Reads a location lookup reply into public lng and lat; both stay 0 when the "data" object or
 * either key is missing.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * lbs 查询返回结果
 * 经度,纬度
 *
 */
public class LBSQueryJSONResponse extends JSONResponse {
	public double lng;
	public double lat;

	public LBSQueryJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONObject obj = jsonObj.has("data")?jsonObj.getJSONObject("data"):null;
		if(obj != null){
			lng = obj.has("lng")?obj.getDouble("lng"):0;
			lat = obj.has("lat")?obj.getDouble("lat"):0;
		}
	}
}
