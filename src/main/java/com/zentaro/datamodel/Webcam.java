/*
 * Describes one webcam by name, location and image address, plus a refresh-pending flag that
 * WebcamGroup can set on all its members at once.
 */
package com.zentaro.datamodel;

import org.json.JSONObject;

public class Webcam {
	String name;
	double latitude;
	double longitude;
	String url;
	
	/**
	 * parse never touches this flag; only setRefreshPending changes it.
	 */
	boolean refreshPending = false;

	/**
	 * No key is required, so this never throws. A missing url becomes null, a missing name becomes
	 * an empty string, and missing coordinates become NaN.
	 */
	public static Webcam parse(JSONObject obj) {
		Webcam webcam = new Webcam();
		webcam.name = obj.optString("name");
		webcam.url = obj.optString("url", null);
		webcam.latitude = obj.optDouble("latitude");
		webcam.longitude = obj.optDouble("longitude");
		
		return webcam;
	}
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isRefreshPending() {
		return refreshPending;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRefreshPending(boolean refreshPending) {
		this.refreshPending = refreshPending;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
