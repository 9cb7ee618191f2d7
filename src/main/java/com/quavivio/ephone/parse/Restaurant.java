/*
 * Holds one restaurant record: contact and address text, city, description, coordinates, counts
 * and a system time. Instances are either built empty and filled through the setters, or read in
 * one pass from a JSONObject. The JSON path tolerates missing keys by putting in empty strings and
 * zeros.
 */
package com.quavivio.ephone.parse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant implements Serializable {

    private long sysTime;
    private int dish_count;
    private String phone;
    private String description;
    private String address;
    private String business_hous;
    private String name;
    private String id;
    private String city;
    private double lng;
    private double lat;
    private int followed_count;

    public long getSysTime() {
        return sysTime;
    }

    public void setSysTime(long sysTime) {
        this.sysTime = sysTime;
    }

    public int getDish_count() {
        return dish_count;
    }

    public void setDish_count(int dish_count) {
        this.dish_count = dish_count;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBusiness_hous() {
        return business_hous;
    }

    public void setBusiness_hous(String business_hous) {
        this.business_hous = business_hous;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getFollowed_count() {
        return followed_count;
    }

    public void setFollowed_count(int followed_count) {
        this.followed_count = followed_count;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Leaves every String field null and every number 0, unlike the JSON constructor, which turns
     * absent string keys into "" rather than null.
     */
    public Restaurant() {
        super();
    }

    /**
     * Each field is read only when its key exists, so absent keys never throw; for example
     * {"name":"A","lat":31.2} gives name "A", lat 31.2, lng 0, phone "" and dish_count 0.
     */
    public Restaurant(JSONObject jsonObj) throws JSONException {
        this.sysTime = jsonObj.has("sysTime") ? jsonObj.getLong("sysTime") : 0;
        // A key that exists but whose value cannot be converted to the requested type makes the
        // getter throw JSONException, which escapes the constructor so no object is produced.
        this.dish_count = jsonObj.has("dish_count") ? jsonObj
                .getInt("dish_count") : 0;
        this.phone = jsonObj.has("phone") ? jsonObj.getString("phone") : "";
        this.description = jsonObj.has("description") ? jsonObj
                .getString("description") : "";
        this.address = jsonObj.has("address") ? jsonObj.getString("address")
                : "";
        this.business_hous = jsonObj.has("business_hous") ? jsonObj
                .getString("business_hous") : "";
        this.name = jsonObj.has("name") ? jsonObj.getString("name") : "";
        this.id = jsonObj.has("id") ? jsonObj.getString("id") : "";
        this.city = jsonObj.has("city") ? jsonObj.getString("city") : "";
        // Because lng and lat are primitive doubles, 0 stands both for a missing key and for a
        // real zero coordinate.
        this.lng = jsonObj.has("lng") ? jsonObj.getDouble("lng") : 0;
        this.lat = jsonObj.has("lat") ? jsonObj.getDouble("lat") : 0;
        this.followed_count = jsonObj.has("followed_count") ? jsonObj
                .getInt("followed_count") : 0;
    }
}
