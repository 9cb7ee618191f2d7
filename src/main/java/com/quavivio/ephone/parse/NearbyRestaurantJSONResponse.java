/*
 * Builds a list of Restaurant objects, one per element of the reply's "data" array, and exposes it
 * through getNearbyRestaurants.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyRestaurantJSONResponse extends JSONResponse {
	public NearbyRestaurantJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data")?jsonObj.getJSONArray("data"):null;
		// Entries are not guarded, so one failing element throws out of the constructor; without
		// the array, data keeps the superclass value.
		if(array != null){
			int size = array.length();
			ArrayList<Restaurant> restaurantList = new ArrayList<Restaurant>();

			for(int i = 0; i < size; i++){
				JSONObject obj = array.getJSONObject(i);
				Restaurant r = new Restaurant(obj);
				restaurantList.add(r);
			}
			
			data = restaurantList;
		}
	}
	
	public List<Restaurant> getNearbyRestaurants(){
		List<Restaurant> restaurants = null;
		try{
			restaurants = (List<Restaurant>) data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return restaurants;
	}
}
