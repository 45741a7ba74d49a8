/*
 * Wraps one search-result entry so opportunities and service providers can be listed and shown the
 * same way. parse walks the "result" list of an EntityMap, builds the matching model object for
 * each entry, and keeps that object in item. Most interface methods delegate to item, while
 * latitude and longitude read the typed field chosen by type. The username and total-meta flag are
 * filled only through their setters.
 */
package com.zentaro.datamodel;

import com.zentaro.db.EntityMap;
import com.zentaro.db.NoSQLDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SearchItem implements ItemInterface {

	/**
	 * Taken from the entry's attributedFields value as is, with no conversion.
	 */
	private Map<String, ArrayList<Map<String, Object>>> attributedFields;
	private Item item;
	private String name;
	private String type;
	private Opportunity opportunity;
	private ServiceProvider serviceProvider;
	private String username;
	private boolean totalMetaItem = false;

	/**
	 * Returns an empty Vector when the map has no result key. Null entries are skipped. An entry
	 * of type "opportunity" or "service_provider" is parsed and added, while an entry of any other
	 * type is built but never added, and the list keeps the input order.
	 */
	public static List<SearchItem> parse(EntityMap map) {
		List<SearchItem> itemList = new Vector<>();
		List rslt = (List) map.get("result");
		if (rslt != null) {
			for (int i = 0; i < rslt.size(); i++) {
				SearchItem newItem = new SearchItem();
				Map entry = (Map) rslt.get(i);
				if (entry != null) {
					newItem.name = (String) entry.get("name");
					newItem.type = (String) entry.get("type");
					// Each entry needs a type string, since equals is called on it directly.
					if (newItem.type.equals("opportunity")) {
						newItem.opportunity = Opportunity.parseOpportunity(new EntityMap(entry, NoSQLDatabase.DB_TYPE_OPPORTUNITY), false);
						newItem.item = newItem.opportunity;
						itemList.add(newItem);
					}
					else {
						if (newItem.type.equals("service_provider")) {
							newItem.serviceProvider = ServiceProvider.parseServiceProvider(new EntityMap(entry, 3),
									false);
							newItem.item = newItem.serviceProvider;
							itemList.add(newItem);
						}

					}
					// This is set after the add, and the listed object still gets it because the
					// list holds the same reference.
					newItem.attributedFields = (Map<String, ArrayList<Map<String, Object>>>) entry.get("attributedFields");
				}

			}
		}
		return itemList;
	}

	@Override
	public Map<String, ArrayList<Map<String, Object>>> getAttributedFields() {
		return attributedFields;
	}

	@Override
	public Integer getCellColor() {
		return item.getCellColor();
	}

	@Override
	public String getDistanceFromUser() {
		return item.getDistanceFromUser();
	}

	@Override
	public int getId() {
		return item.getId();
	}

	@Override
	public String getImage() {
		return item.getImage();
	}

	public Item getItem() {
		return item;
	}
	
	@Override
	public double getLatitude() {
		// Reads the typed field instead of item, and any type other than "opportunity" falls
		// through to serviceProvider.
		if (type.equals("opportunity"))
			return opportunity.getLatitude();
		else
			return serviceProvider.getLatitude();
	}

	@Override
	public double getLongitude() {
		if (type.equals("opportunity"))
			return opportunity.getLongitude();
		else
			return serviceProvider.getLongitude();
	}

	/**
	 * Returns the same object as getItem.
	 */
	public Item getModelObject() {
		return item;
	}

	@Override
	public String getName() {
		return name;
	}

	public Opportunity getOpportunity() {
		return opportunity;
	}

	public ServiceProvider getServiceProvider() {
		return serviceProvider;
	}

	@Override
	public int getSubtitleCount() {
		return item.getSubtitleCount();
	}

	@Override
	public String getSubtitleText(int line) {
		return item.getSubtitleText(line);
	}

	@Override
	public Integer getSubtitleTextBackgroundColor(int line) {
		return item.getSubtitleTextBackgroundColor(line);
	}

	@Override
	public Integer getSubtitleTextColor(int line) {
		return item.getSubtitleTextColor(line);
	}

	public String getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public boolean isTotalMetaItem() {
		return totalMetaItem;
	}

	/**
	 * Writes through to the wrapped item, so the change shows wherever that object is shared.
	 */
	public void setDistanceFromUser(String distanceFromUser) {
		item.setDistanceFromUser(distanceFromUser);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTotalMetaItem(boolean totalMetaItem) {
		this.totalMetaItem = totalMetaItem;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
