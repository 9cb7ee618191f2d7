/*
 * Holds one dish with its price, restaurant name, address and coordinates. It is filled either
 * with empty defaults or from a JSON object, and it can be converted into the bean-package type of
 * the same name. Missing keys give empty strings or 0.
 */
package com.quavivio.ephone.parse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Delicacy implements Serializable {
	private String dish;
	private String price;
	private String restaurantAddress;
	private String restaurantName;
	private double latitude;
	private double longitude;

	public String getDish() {
		return dish;
	}

	public void setDish(String dish) {
		this.dish = dish;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getRestaurantAddress() {
		return restaurantAddress;
	}

	public void setRestaurantAddress(String restaurantAddress) {
		this.restaurantAddress = restaurantAddress;
	}

	public String getRestaurantName() {
		return restaurantName;
	}

	public void setRestaurantName(String restaurantName) {
		this.restaurantName = restaurantName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public Delicacy(){
		this.dish = "";
		this.price = "";
		this.restaurantAddress = "";
		this.restaurantName = "";
		this.latitude = 0;
		this.longitude = 0;
	}
	public Delicacy(JSONObject jsonObj) throws JSONException {
		// Coordinates are read inside try blocks, so a "lat" or "lng" value that is not a number
		// falls back to 0 instead of failing the whole object.
		try{
			this.latitude = jsonObj.has("lat")?jsonObj.getDouble("lat"):0;
		}catch(Exception e){
			this.latitude = 0;
		}
		try{
			this.longitude = jsonObj.has("lng")?jsonObj.getDouble("lng"):0;
		}catch(Exception e){
			this.longitude = 0;
		}
		
		// String fields are only read when the key exists and default to the empty string; a
		// JSONException here is not caught.
		this.dish = jsonObj.has("dish")?jsonObj.getString("dish"):"";
		this.price = jsonObj.has("price")?jsonObj.getString("price"):"";
		this.restaurantAddress = jsonObj.has("address")?jsonObj.getString("address"):"";
		this.restaurantName = jsonObj.has("restaurant")?jsonObj.getString("restaurant"):"";
	}
	
	/**
	 * 转换为 bean 包中的 Delicacy
	 */
	public static com.quavivio.ephone.bean.Delicacy toBeanDelicacy(Delicacy delicacy){
		com.quavivio.ephone.bean.Delicacy bean = new com.quavivio.ephone.bean.Delicacy();
		bean.dishName = delicacy.dish;
		try{
			// Price is kept as text but the bean wants an int: "25" becomes 25, while "25.5", ""
			// or any non-integer text throws, is printed and leaves 0.
			bean.dishPrice = Integer.parseInt(delicacy.price);
		}catch(Exception e){
			bean.dishPrice = 0;
			e.printStackTrace();
		}
		bean.restaurantAddress = delicacy.restaurantAddress;
		bean.restaurantName = delicacy.restaurantName;
		bean.restaurantLng = delicacy.longitude;
		bean.restaurantLat = delicacy.latitude;
		return bean;
	}
}
