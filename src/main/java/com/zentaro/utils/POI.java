package com.zentaro.utils;

import java.io.Serializable;

/**
 * A point on the map: an item's name, subtitle (snipped), position, marker icon URL, logo image,
 * id and type ("opportunity", "service_provider").
 */
public class POI implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String snipped;
	public double lat;
	public double lon;
	public String icon;
	public String logo;
	public int id;
	public String type;
}
