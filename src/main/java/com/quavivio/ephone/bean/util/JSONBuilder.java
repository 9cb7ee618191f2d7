/*
 * Common contract for the builders here: turn one JSONObject into one T.
 */
package com.quavivio.ephone.bean.util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONBuilder<T> {

	public abstract T build(JSONObject json) throws JSONException;

}
