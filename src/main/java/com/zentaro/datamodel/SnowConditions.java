/*
 * Holds one resort report of snow depths, new snow, weather, slopes, facilities and road state, as
 * read from a JSON response. The static parse method first checks the response's errorCode. It
 * then copies each report key it finds into the field of the same name, so an absent key leaves
 * its field null and the avalanche value falls back to 0. All report values except avalanche stay
 * as the raw strings the JSON gives, with no unit or number conversion. The avalanche data array
 * is filled only through its setter, never by parse.
 */
package com.zentaro.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain mutable holder. An instance made outside parse starts with every reference null and
 * avalanche at 0.
 */
public class SnowConditions {
	/**
	 * Filled from the optional integer key Avalanche. optInt yields 0 when the key is absent or
	 * not numeric, so 0 cannot tell a reported zero from missing data.
	 */
	private int avalanche;
	/**
	 * Each String field here matches a JSON key of exactly the same spelling, including the
	 * capital first letter. It stays null when parse finds no such key.
	 */
	private String NewFallenSnowHeightResort;
	private String NewFallenSnowHeightArenaLow;
	private String NewFallenSnowHeightArenaHigh;
	private String DepthSnowOrtResort;
	private String DepthSnowOrtArenaLow;
	private String DepthSnowOrtArenaHigh;
	private String WeatherToday;
	private String Temperature;
	private String WeatherTomorrow;
	private String TemperatureTomorrow;
	private String WeatherAfterTomorrow;
	private String TemperatureAfterTomorrow;
	private String RoadCondition;
	private String FacilitiesOpenedFrom;
	private String FacilitiesOpenedTo;
	private String TimeMeasurementEquipment;
	private String SlopesOpen;
	private String FloodlitLengthToday;

	/**
	 * Same rule as the fields above: the key name equals the field name, and the field is null
	 * when the key is absent.
	 */
	private String SlopesWithArtificialSnowLength;
	private String RunCondition;
	private String SnowConditionMain;
	private String SnowConditionPartial;
	private String ValleyRunHeight;
	private String NumberOfOpenFacilities;
	private String ValleyRunsOpen;
	private String ValleyRunConditionMain;
	private String ValleyRunConditionPartial;
	private String SlopesTotal;
	private String FacilitiesTotal;
	private String DateLastSnowfallResort;
	private String DateLastSnowfallArena;
	/**
	 * parse does not read this field, so it stays null until setAvalancheData is called.
	 */
	private AvalancheData[] avalancheData;

	/**
	 * Builds an instance from one JSON response object. errorCode and description are read first
	 * with getInt and getString. A response that lacks either key, or whose errorCode is not
	 * numeric, therefore throws JSONException before any report field is looked at. For example,
	 * errorCode 3 with description X throws with the message Server exception X, while errorCode 0
	 * goes on to copy the fields.
	 */
	public static SnowConditions parse(JSONObject obj) throws JSONException {
		int errorCode = obj.getInt("errorCode");
		String description = obj.getString("description");
		
		// Any non-zero code is treated as a failure. The description is used only to build the
		// exception text.
		if (errorCode != 0) {
			throw new JSONException("Server exception " + description);
		}
		else {
			// The new object's fields start null, so each has check below chooses between copying
			// the value and leaving the field null, and a missing key never throws.
			SnowConditions snowConditions = new SnowConditions();
			
			// Guarding getString with has is what keeps these keys optional, because getString
			// alone throws JSONException on a missing key.
			if (obj.has("NewFallenSnowHeightResort"))
				snowConditions.NewFallenSnowHeightResort = obj.getString("NewFallenSnowHeightResort");
			
			if (obj.has("NewFallenSnowHeightArenaLow"))
				snowConditions.NewFallenSnowHeightArenaLow = obj.getString("NewFallenSnowHeightArenaLow");
			
			if (obj.has("NewFallenSnowHeightArenaHigh"))
				snowConditions.NewFallenSnowHeightArenaHigh = obj.getString("NewFallenSnowHeightArenaHigh");
			
			if (obj.has("DepthSnowOrtResort"))
				snowConditions.DepthSnowOrtResort = obj.getString("DepthSnowOrtResort");
			
			if (obj.has("DepthSnowOrtArenaLow"))
				snowConditions.DepthSnowOrtArenaLow = obj.getString("DepthSnowOrtArenaLow");
			
			if (obj.has("DepthSnowOrtArenaHigh"))
				snowConditions.DepthSnowOrtArenaHigh = obj.getString("DepthSnowOrtArenaHigh");
			
			if (obj.has("WeatherToday"))
				snowConditions.WeatherToday = obj.getString("WeatherToday");
			
			if (obj.has("Temperature"))
				snowConditions.Temperature = obj.getString("Temperature");
			
			if (obj.has("WeatherTomorrow"))
				snowConditions.WeatherTomorrow = obj.getString("WeatherTomorrow");
			
			if (obj.has("TemperatureTomorrow"))
				snowConditions.TemperatureTomorrow = obj.getString("TemperatureTomorrow");
			
			if (obj.has("WeatherAfterTomorrow"))
				snowConditions.WeatherAfterTomorrow = obj.getString("WeatherAfterTomorrow");
			
			if (obj.has("TemperatureAfterTomorrow"))
				snowConditions.TemperatureAfterTomorrow = obj.getString("TemperatureAfterTomorrow");
			
			if (obj.has("RoadCondition"))
				snowConditions.RoadCondition = obj.getString("RoadCondition");
			
			if (obj.has("FacilitiesOpenedFrom"))
				snowConditions.FacilitiesOpenedFrom = obj.getString("FacilitiesOpenedFrom");
			
			if (obj.has("FacilitiesOpenedTo"))
				snowConditions.FacilitiesOpenedTo = obj.getString("FacilitiesOpenedTo");
			
			if (obj.has("TimeMeasurementEquipment"))
				snowConditions.TimeMeasurementEquipment = obj.getString("TimeMeasurementEquipment");
			
			if (obj.has("SlopesOpen"))
				snowConditions.SlopesOpen = obj.getString("SlopesOpen");
			
			if (obj.has("FloodlitLengthToday"))
				snowConditions.FloodlitLengthToday = obj.getString("FloodlitLengthToday");

			// Each check writes only its own field, so the order of these blocks does not change
			// the result.
			if (obj.has("SlopesWithArtificialSnowLength"))
				snowConditions.SlopesWithArtificialSnowLength = obj.getString("SlopesWithArtificialSnowLength");
			
			if (obj.has("RunCondition"))
				snowConditions.RunCondition = obj.getString("RunCondition");
			
			if (obj.has("SnowConditionMain"))
				snowConditions.SnowConditionMain = obj.getString("SnowConditionMain");
			
			if (obj.has("SnowConditionPartial"))
				snowConditions.SnowConditionPartial = obj.getString("SnowConditionPartial");
			
			if (obj.has("ValleyRunHeight"))
				snowConditions.ValleyRunHeight = obj.getString("ValleyRunHeight");
			
			if (obj.has("NumberOfOpenFacilities"))
				snowConditions.NumberOfOpenFacilities = obj.getString("NumberOfOpenFacilities");
			
			if (obj.has("ValleyRunsOpen"))
				snowConditions.ValleyRunsOpen = obj.getString("ValleyRunsOpen");
			
			if (obj.has("ValleyRunConditionMain"))
				snowConditions.ValleyRunConditionMain = obj.getString("ValleyRunConditionMain");
			
			if (obj.has("ValleyRunConditionPartial"))
				snowConditions.ValleyRunConditionPartial = obj.getString("ValleyRunConditionPartial");
			
			if (obj.has("SlopesTotal"))
				snowConditions.SlopesTotal = obj.getString("SlopesTotal");
			
			if (obj.has("FacilitiesTotal"))
				snowConditions.FacilitiesTotal = obj.getString("FacilitiesTotal");
			
			if (obj.has("DateLastSnowfallResort"))
				snowConditions.DateLastSnowfallResort = obj.getString("DateLastSnowfallResort");
			
			if (obj.has("DateLastSnowfallArena"))
				snowConditions.DateLastSnowfallArena = obj.getString("DateLastSnowfallArena");
			
			// Unlike the string fields, this needs no has check, because optInt returns 0 for a
			// missing or non-integer value.
			snowConditions.avalanche = obj.optInt("Avalanche");
			
			// The returned object never has avalancheData set, so callers that need it must call
			// setAvalancheData afterwards.
			return snowConditions;
		}
	}
	/**
	 * Returns 0 both when the report says 0 and when the Avalanche key was absent.
	 */
	public int getAvalanche() {
		return avalanche;
	}
	/**
	 * Returns the stored array reference itself, so changes the caller makes to its elements are
	 * seen by this object.
	 */
	public AvalancheData[] getAvalancheData() {
		return avalancheData;
	}
	/**
	 * Both date values are the raw JSON strings; no parsing or format check happens here.
	 */
	public String getDateLastSnowfallArena() {
		return DateLastSnowfallArena;
	}
	public String getDateLastSnowfallResort() {
		return DateLastSnowfallResort;
	}
	/**
	 * May return null when parse found no matching key. This holds for every String getter in this
	 * class.
	 */
	public String getDepthSnowOrtArenaHigh() {
		return DepthSnowOrtArenaHigh;
	}
	public String getDepthSnowOrtArenaLow() {
		return DepthSnowOrtArenaLow;
	}
	public String getDepthSnowOrtResort() {
		return DepthSnowOrtResort;
	}
	/**
	 * From and To are two independent strings; nothing checks that they form a valid range.
	 */
	public String getFacilitiesOpenedFrom() {
		return FacilitiesOpenedFrom;
	}
	public String getFacilitiesOpenedTo() {
		return FacilitiesOpenedTo;
	}
	public String getFacilitiesTotal() {
		return FacilitiesTotal;
	}
	public String getFloodlitLengthToday() {
		return FloodlitLengthToday;
	}
	public String getNewFallenSnowHeightArenaHigh() {
		return NewFallenSnowHeightArenaHigh;
	}
	public String getNewFallenSnowHeightArenaLow() {
		return NewFallenSnowHeightArenaLow;
	}
	public String getNewFallenSnowHeightResort() {
		return NewFallenSnowHeightResort;
	}
	/**
	 * A count kept as text, so callers must parse it themselves and handle null.
	 */
	public String getNumberOfOpenFacilities() {
		return NumberOfOpenFacilities;
	}
	public String getRoadCondition() {
		return RoadCondition;
	}
	public String getRunCondition() {
		return RunCondition;
	}
	public String getSlopesOpen() {
		return SlopesOpen;
	}
	/**
	 * Also text, not a number, so any comparison with SlopesOpen needs parsing by the caller
	 * first.
	 */
	public String getSlopesTotal() {
		return SlopesTotal;
	}
	public String getSlopesWithArtificialSnowLength() {
		return SlopesWithArtificialSnowLength;
	}
	public String getSnowConditionMain() {
		return SnowConditionMain;
	}
	public String getSnowConditionPartial() {
		return SnowConditionPartial;
	}
	/**
	 * Temperature getters return the unconverted string. Weather reads the same Temperature key as
	 * a double instead.
	 */
	public String getTemperature() {
		return Temperature;
	}
	public String getTemperatureAfterTomorrow() {
		return TemperatureAfterTomorrow;
	}
	public String getTemperatureTomorrow() {
		return TemperatureTomorrow;
	}
	public String getTimeMeasurementEquipment() {
		return TimeMeasurementEquipment;
	}
	public String getValleyRunConditionMain() {
		return ValleyRunConditionMain;
	}
	public String getValleyRunConditionPartial() {
		return ValleyRunConditionPartial;
	}
	public String getValleyRunHeight() {
		return ValleyRunHeight;
	}
	public String getValleyRunsOpen() {
		return ValleyRunsOpen;
	}
	public String getWeatherAfterTomorrow() {
		return WeatherAfterTomorrow;
	}
	public String getWeatherToday() {
		return WeatherToday;
	}
	public String getWeatherTomorrow() {
		return WeatherTomorrow;
	}
	/**
	 * Setters overwrite without validation. Passing null to a String setter restores the absent
	 * state that parse would have left.
	 */
	public void setAvalanche(int avalanche) {
		this.avalanche = avalanche;
	}
	/**
	 * Stores the given array reference as is, so later edits to that array show through
	 * getAvalancheData.
	 */
	public void setAvalancheData(AvalancheData[] avalancheData) {
		this.avalancheData = avalancheData;
	}
	/**
	 * The parameter starts with a lowercase letter, so the unqualified name on the left refers to
	 * the field, not the parameter, and no this prefix is needed.
	 */
	public void setDateLastSnowfallArena(String dateLastSnowfallArena) {
		DateLastSnowfallArena = dateLastSnowfallArena;
	}
	public void setDateLastSnowfallResort(String dateLastSnowfallResort) {
		DateLastSnowfallResort = dateLastSnowfallResort;
	}
	public void setDepthSnowOrtArenaHigh(String depthSnowOrtArenaHigh) {
		DepthSnowOrtArenaHigh = depthSnowOrtArenaHigh;
	}
	public void setDepthSnowOrtArenaLow(String depthSnowOrtArenaLow) {
		DepthSnowOrtArenaLow = depthSnowOrtArenaLow;
	}
	public void setDepthSnowOrtResort(String depthSnowOrtResort) {
		DepthSnowOrtResort = depthSnowOrtResort;
	}
	public void setFacilitiesOpenedFrom(String facilitiesOpenedFrom) {
		FacilitiesOpenedFrom = facilitiesOpenedFrom;
	}
	public void setFacilitiesOpenedTo(String facilitiesOpenedTo) {
		FacilitiesOpenedTo = facilitiesOpenedTo;
	}
	public void setFacilitiesTotal(String facilitiesTotal) {
		FacilitiesTotal = facilitiesTotal;
	}
	public void setFloodlitLengthToday(String floodlitLengthToday) {
		FloodlitLengthToday = floodlitLengthToday;
	}
	public void setNewFallenSnowHeightArenaHigh(String newFallenSnowHeightArenaHigh) {
		NewFallenSnowHeightArenaHigh = newFallenSnowHeightArenaHigh;
	}
	public void setNewFallenSnowHeightArenaLow(String newFallenSnowHeightArenaLow) {
		NewFallenSnowHeightArenaLow = newFallenSnowHeightArenaLow;
	}
	public void setNewFallenSnowHeightResort(String newFallenSnowHeightResort) {
		NewFallenSnowHeightResort = newFallenSnowHeightResort;
	}
	public void setNumberOfOpenFacilities(String numberOfOpenFacilities) {
		NumberOfOpenFacilities = numberOfOpenFacilities;
	}
	public void setRoadCondition(String roadCondition) {
		RoadCondition = roadCondition;
	}
	public void setRunCondition(String runCondition) {
		RunCondition = runCondition;
	}
	public void setSlopesOpen(String slopesOpen) {
		SlopesOpen = slopesOpen;
	}
	public void setSlopesTotal(String slopesTotal) {
		SlopesTotal = slopesTotal;
	}
	public void setSlopesWithArtificialSnowLength(String slopesWithArtificialSnowLength) {
		SlopesWithArtificialSnowLength = slopesWithArtificialSnowLength;
	}
	public void setSnowConditionMain(String snowConditionMain) {
		SnowConditionMain = snowConditionMain;
	}
	public void setSnowConditionPartial(String snowConditionPartial) {
		SnowConditionPartial = snowConditionPartial;
	}
	public void setTemperature(String temperature) {
		Temperature = temperature;
	}
	public void setTemperatureAfterTomorrow(String temperatureAfterTomorrow) {
		TemperatureAfterTomorrow = temperatureAfterTomorrow;
	}
	public void setTemperatureTomorrow(String temperatureTomorrow) {
		TemperatureTomorrow = temperatureTomorrow;
	}
	public void setTimeMeasurementEquipment(String timeMeasurementEquipment) {
		TimeMeasurementEquipment = timeMeasurementEquipment;
	}
	public void setValleyRunConditionMain(String valleyRunConditionMain) {
		ValleyRunConditionMain = valleyRunConditionMain;
	}
	public void setValleyRunConditionPartial(String valleyRunConditionPartial) {
		ValleyRunConditionPartial = valleyRunConditionPartial;
	}
	public void setValleyRunHeight(String valleyRunHeight) {
		ValleyRunHeight = valleyRunHeight;
	}
	public void setValleyRunsOpen(String valleyRunsOpen) {
		ValleyRunsOpen = valleyRunsOpen;
	}
	public void setWeatherAfterTomorrow(String weatherAfterTomorrow) {
		WeatherAfterTomorrow = weatherAfterTomorrow;
	}
	public void setWeatherToday(String weatherToday) {
		WeatherToday = weatherToday;
	}
	public void setWeatherTomorrow(String weatherTomorrow) {
		WeatherTomorrow = weatherTomorrow;
	}

}
