package com.zentaro.utils;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The points that ZentaroMapV2 shows; it travels to the map in the intent extra "pois".
 */
public class POIList implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String EXTRA_POIS = "pois";

	private final ArrayList<POI> pois;

	public POIList() {
		pois = new ArrayList<POI>();
	}

	public POIList(int capacity) {
		pois = new ArrayList<POI>(capacity);
	}

	/** image is the item's logo, pin the URL of its marker icon. */
	public void addPOI(String name, String snipped, double lat, double lon, String image, int id, String pin, String type) {
		POI poi = new POI();
		poi.name = name;
		poi.snipped = snipped;
		poi.lat = lat;
		poi.lon = lon;
		poi.logo = image;
		poi.id = id;
		poi.icon = pin;
		poi.type = type;
		pois.add(poi);
	}

	public void addPOIs(POIList list) {
		if (list != null) {
			pois.addAll(list.pois);
		}
	}

	public List<POI> getPois() {
		return pois;
	}

	public int getSize() {
		return pois.size();
	}

	public void putExtra(Intent intent) {
		intent.putExtra(EXTRA_POIS, this);
	}

	/** The list an intent carries, or null. */
	public static POIList getExtra(Intent intent) {
		return (POIList) intent.getSerializableExtra(EXTRA_POIS);
	}

	@Override
	public String toString() {
		return "POIList" + pois.size();
	}
}
