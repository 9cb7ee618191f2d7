/*
 * Parses a nearby-photos reply: each "data" element becomes a Microblog, and the resulting list is
 * stored in data for getPhotos.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPhotosJSONResponse extends JSONResponse {
	public NearbyPhotosJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data")?jsonObj.getJSONArray("data"):null;
		// Without a "data" array, data is left as the superclass set it; one malformed element
		// aborts the whole constructor.
		if(array != null){
			ArrayList<Microblog> photoList = new ArrayList<Microblog>();
			for(int i = 0; i < array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
				Microblog p = new Microblog(obj);
				if(p != null){
					photoList.add(p);
				}
			}
			data = photoList;
		}
	}
	
	public List<Microblog> getPhotos(){
		List<Microblog> photos = null;
		try{
			photos = (List<Microblog>)data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return photos;
	}
}
