// Stand-in for the Baidu map SDK's GeoPoint, written for this project: a point in the map's frame, in microdegrees.
package com.baidu.mapapi;

public class GeoPoint implements java.io.Serializable {
	private int lat, lng;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lng = longitudeE6;
	}

	public int getLatitudeE6() { return lat; }

	public int getLongitudeE6() { return lng; }

	public void setLatitudeE6(int v) { lat = v; }

	public void setLongitudeE6(int v) { lng = v; }

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + lat + ", Longitude: " + lng;
	}
}
