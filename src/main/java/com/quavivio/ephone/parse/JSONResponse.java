package com.quavivio.ephone.parse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common reply envelope {success, errcode, msg, data}. data holds the raw "data" value (null
 * when absent) until a subclass replaces it with parsed objects; it is not serialized.
 */
public class JSONResponse implements Serializable {
	private static final long serialVersionUID = -2915460622512871365L;

	protected boolean success;
	protected String errcode;
	protected String msg;
	protected transient Object data;

	public JSONResponse() {
	}

	public JSONResponse(JSONObject json) throws JSONException {
		success = json.optBoolean("success");
		errcode = json.optString("errcode", null);
		msg = json.optString("msg", null);
		data = json.isNull("data") ? null : json.get("data");
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
