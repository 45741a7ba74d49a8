/*
 * Reads an id, name and status string from a JSONObject into a read-only record; parse throws
 * JSONException if any of the three keys is missing, and the getters return the stored values.
 */
package com.zentaro.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

class AvalancheData {
	
	private String id;
	
	private String name;
	
	private String status;

    public static AvalancheData parse(JSONObject json) throws JSONException {
        AvalancheData data = new AvalancheData();
        {
            data.id            = json.getString("id");
            data.name          = json.getString("name");
            data.status        = json.getString("status");
        }
        return data;
    }

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

}
