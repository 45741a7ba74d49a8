/*
 * Mutable record for one map marker; its logo feeds the marker's popup image.
 */
package com.zentaro.ui;

public class MapElement {
	public String id;
	public String type;
	public String logo;
}
