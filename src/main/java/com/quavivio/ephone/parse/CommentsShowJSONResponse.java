/*
 * Turns a comment-list reply into an ArrayList of Comment objects. The list is kept in the
 * inherited data field, and getComments casts it back.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsShowJSONResponse extends JSONResponse {
	public CommentsShowJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data")?jsonObj.getJSONArray("data"):null;
		ArrayList<Comment> arrayList = new ArrayList<Comment>();
		if(array != null){
			// Each element is parsed in its own try block, so a malformed entry is printed and
			// skipped while the rest are kept; with no "data" key the list stays empty.
			for(int i = 0; i < array.length(); i++){
				try{
					JSONObject jo = array.getJSONObject(i);
					Comment mc = new Comment(jo);
					if(mc != null){
						arrayList.add(mc);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		data = arrayList;
	}
	
	public ArrayList<Comment> getComments(){
		ArrayList<Comment> comments = null;
		try{
			comments = (ArrayList<Comment>)data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return comments;
	}
}
