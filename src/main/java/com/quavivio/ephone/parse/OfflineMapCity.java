package com.quavivio.ephone.parse;

/**
 * An offline map city. status: 0 waiting, 1 downloaded, 2 downloading; ratio is the percentage
 * downloaded. Two cities are equal when their ids are.
 */
public class OfflineMapCity {
	private int cityID;
	private String cityName;
	private int ratio;
	private long size;
	private int status;

	public int getCityID() {
		return cityID;
	}

	public void setCityID(int cityID) {
		this.cityID = cityID;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OfflineMapCity && ((OfflineMapCity) o).cityID == cityID;
	}

	@Override
	public int hashCode() {
		return cityID;
	}
}
