/*
 * Parses a weather report JSON into typed numbers and strings after checking the response's
 * errorCode. Unlike SnowConditions, each report key is read with an opt method. An absent snow
 * height therefore becomes 0, an absent text becomes an empty string, and an absent temperature or
 * wind value becomes NaN. Snow heights and the weather and road texts are public fields with
 * getters, while temperatures, wind and bearing are private.
 */
package com.zentaro.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
	public int newFallenSnowHeightResort;
	public int newFallenSnowHeightArenaLow;
	public int newFallenSnowHeightArenaHigh;
	public int depthSnowOrtResort;
	public int depthSnowOrtArenaLow;
	public int depthSnowOrtArenaHigh;
	public String weatherToday;

	/**
	 * The double fields hold NaN, not 0, when their key is missing, so check with Double.isNaN
	 * before doing arithmetic or display formatting.
	 */
	private double temperature;
	public String weatherTomorrow;
	private double temperatureTomorrow;
	public String weatherAfterTomorrow;
	private double temperatureAfterTomorrow;
	public String roadCondition;
	private double temperatureMin;
	private double temperatureMinTomorrow;
	private double temperatureMinAfterTomorrow;
	private double wind;
	private String windBearing;


	 /**
	  * errorCode and description are required. A non-zero code throws JSONException with the
	  * message Server exception followed by the description, for example Server exception X for
	  * code 3.
	  */
	 public static Weather parse(JSONObject obj) throws JSONException {
		int errorCode = obj.getInt("errorCode");
		String description = obj.getString("description");
		
		if (errorCode != 0) {
			throw new JSONException("Server exception " + description);
		}
		else {
			Weather weather = new Weather();
			
			// optInt gives 0 for a missing or non-numeric value, so a height of 0 can mean no data
			// as well as no snow.
			weather.newFallenSnowHeightResort = obj.optInt("NewFallenSnowHeightResort");
			weather.newFallenSnowHeightArenaLow = obj.optInt("NewFallenSnowHeightArenaLow");
			weather.newFallenSnowHeightArenaHigh = obj.optInt("NewFallenSnowHeightArenaHigh");
			weather.depthSnowOrtResort = obj.optInt("DepthSnowOrtResort");
			weather.depthSnowOrtArenaLow = obj.optInt("DepthSnowOrtArenaLow");
			weather.depthSnowOrtArenaHigh = obj.optInt("DepthSnowOrtArenaHigh");
			// optString yields an empty string, never null, when the key is missing.
			weather.weatherToday = obj.optString("WeatherToday");
			weather.weatherTomorrow = obj.optString("WeatherTomorrow");
			weather.weatherAfterTomorrow = obj.optString("WeatherAfterTomorrow");

			// optDouble returns NaN when the key is absent. The bearing is kept as text, not as an
			// angle.
			weather.wind = obj.optDouble("Wind");
			weather.windBearing= obj.optString("WindBearing");
			
			weather.temperature = obj.optDouble("Temperature");
			weather.temperatureMin = obj.optDouble("TemperatureMin");
			weather.temperatureTomorrow = obj.optDouble("TemperatureTomorrow");
			weather.temperatureMinTomorrow = obj.optDouble("TemperatureMinTomorrow");
			weather.temperatureAfterTomorrow = obj.optDouble("TemperatureAfterTomorrow");
			weather.temperatureMinAfterTomorrow = obj.optDouble("TemperatureMinAfterTomorrow");
			
			weather.roadCondition = obj.optString("RoadCondition");
			
			return weather;
		}
	}

	 public int getDepthSnowOrtArenaHigh() {
		 return depthSnowOrtArenaHigh;
	 }

	 public int getDepthSnowOrtArenaLow() {
		 return depthSnowOrtArenaLow;
	 }

	 public int getDepthSnowOrtResort() {
		 return depthSnowOrtResort;
	 }

	 public int getNewFallenSnowHeightArenaHigh() {
		 return newFallenSnowHeightArenaHigh;
	 }

	 public int getNewFallenSnowHeightArenaLow() {
		 return newFallenSnowHeightArenaLow;
	 }

	 public int getNewFallenSnowHeightResort() {
		 return newFallenSnowHeightResort;
	 }

	 public String getRoadCondition() {
		 return roadCondition;
	 }

	 public double getTemperature() {
		 return temperature;
	 }

	 public double getTemperatureAfterTomorrow() {
		 return temperatureAfterTomorrow;
	 }

	 public double getTemperatureMin() {
		 return temperatureMin;
	 }

	 public double getTemperatureMinAfterTomorrow() {
		 return temperatureMinAfterTomorrow;
	 }

	 public double getTemperatureMinTomorrow() {
		 return temperatureMinTomorrow;
	 }

	 public double getTemperatureTomorrow() {
		 return temperatureTomorrow;
	 }

	 public String getWeatherAfterTomorrow() {
		 return weatherAfterTomorrow;
	 }

	 public String getWeatherToday() {
		 return weatherToday;
	 }

	 public String getWeatherTomorrow() {
		 return weatherTomorrow;
	 }

	 public double getWind() {
		 return wind;
	 }

	 public String getWindBearing() {
		 return windBearing;
	 }

	 /**
	  * Takes an int and widens it to double, so a fractional temperature can't be set through this
	  * method. parse stores fractions directly.
	  */
	 public void setTemperature(int temperature) {
		 this.temperature = temperature;
	 }

	 public void setTemperatureAfterTomorrow(int temperatureAfterTomorrow) {
		 this.temperatureAfterTomorrow = temperatureAfterTomorrow;
	 }

}
