/*
 * Read-only view of an item's id, name, image, location, distance, subtitles and colors. Item
 * implements it, and the subtitle getters take indices below getSubtitleCount().
 */
package com.zentaro.datamodel;

import java.util.ArrayList;
import java.util.Map;

public interface ItemInterface {

	Map<String, ArrayList<Map<String, Object>>> getAttributedFields();

	String getDistanceFromUser();

	int getId();

	String getImage();

	double getLatitude();

	double getLongitude();

	String getName();

	int getSubtitleCount();

	String getSubtitleText(int index);

	Integer getSubtitleTextBackgroundColor(int index);

	Integer getSubtitleTextColor(int index);

	Integer getCellColor();

}
