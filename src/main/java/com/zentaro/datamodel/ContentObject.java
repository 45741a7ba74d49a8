/*
 * Wraps a JSONObject and passes typed lookups straight through to it: getString, getBoolean and
 * getDouble throw JSONException when a key is missing, while getPathOrURL returns null instead.
 * setJSONObject swaps in another object, so one instance can be reused, and resets enabled to
 * true.
 */
package com.zentaro.datamodel;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentObject {

    JSONObject json;
    boolean enabled = true;

    public ContentObject(JSONObject json)
    {
        this.json = json;
        enabled = true;
    }

    public boolean getBoolean(String key) throws JSONException
    {
        return json.getBoolean(key);
    }

    public Date getDate(String key)
    {
        return null;
    }

    public double getDouble(String key) throws JSONException
    {
        return json.getDouble(key);
    }

    public String getPathOrURL(String key)
    {
        return json.optString(key, null);
    }

    public String getString(String key) throws JSONException
    {
        return json.getString(key);
    }

    public boolean has(String key)
    {
        return json.has(key);
    }

    public Iterator<String> keys()
    {
        return json.keys();
    }

    public void setJSONObject(JSONObject json)
    {
        this.json = json;
        enabled = true;
    }
}
