/*
 * Re-reads whatever the superclass stored in data as a JSON object and replaces it with a single
 * Microblog for getMicroblog; a null data makes toString throw.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取一条微博的返回结果
 */
public class GetMicroblogJSONResponse extends JSONResponse {

	public GetMicroblogJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONObject mObj = new JSONObject(data.toString());
		data = new Microblog(mObj);
	}

	public Microblog getMicroblog(){
		Microblog mb = null;
		try{
			mb = (Microblog)data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return mb;
	}
}
