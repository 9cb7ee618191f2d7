/*
 * Reads a post-comment reply whose "data" object, when present, becomes the Comment returned by
 * getComment; otherwise data keeps the superclass value.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentJSONResponse extends JSONResponse {

	public PostCommentJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONObject obj = jsonObj.has("data")?jsonObj.getJSONObject("data"):null;
		if(obj != null){
			data = new Comment(obj);
		}
	}
	
	public Comment getComment(){
		Comment comment = null;
		try{
			comment = (Comment)data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return comment;
	}
}
