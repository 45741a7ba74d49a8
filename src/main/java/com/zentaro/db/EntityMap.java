/*
 * Wraps a String-keyed property map, such as a parsed JSON document, together with an integer
 * entity type, and offers typed readers over it. getDouble and getInteger return null when a value
 * is absent or cannot be converted, and optDouble and optInt turn that null into a default. The
 * map is held by reference, so put and the map returned by getProperties change the same object
 * the caller passed in.
 */
package com.zentaro.db;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityMap {
	public static final String TAG = "EntityMap";

    private Map<String, Object> properties;
	private int type; 
    
    /**
     * Without a type argument, the entity's type is -1.
     */
    public EntityMap(Map<String, Object> m) {
    	properties = m;
    	type = -1;
    }
    public EntityMap(Map<String, Object> m, int _type) {
    	properties = m;
    	type = _type;
    }

	@SuppressWarnings("unchecked")
	public static final String getLocaleValueFromMap(Map<String, Object> p, String key, int index) {
		String result = null;
		ArrayList<String> tmp = (ArrayList<String>) p.get(key);
		if (tmp != null) {
			result = tmp.get(index);
		}
		return result;
	}
	
	public Object get(String key) {
		Object result = properties.get(key);
		
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<Object> getArray(String key) {
		List<Object> array = null;
		
		array = (List<Object>) properties.get(key);
		return array;
	}
	
	/**
	 * Unboxes the stored value, so the key must hold a Boolean.
	 */
	public boolean getBoolean(String key) {
		Boolean result = null;
		
		result = (Boolean) properties.get(key);
		return result;
	}
	
	/**
	 * Accepts any Number or a non-empty numeric String; for example, "2.5" gives 2.5, while "abc"
	 * is logged and gives null, as does an empty string.
	 */
	public Double getDouble(String key) {
		Double result = null;
		Object oRes = properties.get(key);
		
		if (oRes != null) {
			if (oRes instanceof Double) {
				result = (Double) oRes;
			} else if (oRes instanceof Number) {
				result = ((Number) oRes).doubleValue();
			} else if ((oRes instanceof String) && ((String)oRes).length()>0) {
				try {
					result = Double.parseDouble((String)oRes);
				} catch (NumberFormatException e) {
					Log.e(TAG, "Double format error in double: "+oRes+" For key: "+key, e);
				}
			}					
		}
		
		return result;
	}

	/**
	 * Works like getDouble but narrows through intValue, so a stored 7.9 gives 7, while the string
	 * "7.9" fails parseInt and gives null.
	 */
	public Integer getInteger(String key) {
		Integer result = null;
		Object oRes = properties.get(key);
		
		if (oRes != null) {
			if (oRes instanceof Integer) {
				result = (Integer) oRes;
			} else if (oRes instanceof Number) {
				result = ((Number)oRes).intValue();
			} else if ((oRes instanceof String) && ((String)oRes).length()>0) {
				try {
					result = Integer.parseInt((String)oRes);
				} catch (NumberFormatException e) {
					Log.e(TAG, "Integer format error in integer: "+oRes+" For key: "+key, e);
				}
			}					
		}
		
		return result;
	}

	public String getLocaleValue(String key, int index) {
		return getLocaleValueFromMap(properties, key, index);
	}	
	
    public Map<String, Object> getProperties() {
		return properties;
	}
	public String getString(String key) {
		String result = null;
		
		Object oRes = properties.get(key);
		if (oRes != null) {
			if (oRes instanceof String) {
				result = (String) oRes;
			} else {
				result = oRes.toString();
			}
		}
		return result;
	}
	
	public int getType() {
		return type;
	}

	public boolean has(String key) {
		return properties.containsKey(key);
	}

	public boolean isNull(String key) {
		Object o = properties.get(key);
		
		return o==null;
	}

	public Set<String> keySet() {
		return properties.keySet();
	}
	
	public boolean optBoolean(String key) {
		Object oRes = properties.get(key);
		return optBooleanValue(oRes);
	}
	
	/**
	 * Only a Boolean or a String is read; Boolean.parseBoolean is true only for "true" in any
	 * letter case, and any other type or null gives false.
	 */
	public boolean optBooleanValue(Object oRes) {
		boolean result = false;
		
		if (oRes != null) {
			if (oRes instanceof Boolean) {
				result = (Boolean) oRes;
			} else if (oRes instanceof String) {
				result = Boolean.parseBoolean((String) oRes);
			}			
		}
		return result;
	}
	
	public double optDouble(String key) {
		return optDouble(key, 0);
	}

	public double optDouble(String key, double defValue) {
		Double result = getDouble(key);
		
		if (result != null) return result;
		else return defValue;
	}
	
	public int optInt(String key) {
		return optInt(key, 0);
	}
	
	public int optInt(String key, int defValue) {
		Integer result = getInteger(key);
		
		if (result != null) return result;
		else return defValue;
	}
	
	/**
	 * A missing or null value gives the empty string, unlike the optString overload that takes a
	 * default.
	 */
	public String optString(String key) {
		String result = null;
		
		Object oRes = properties.get(key);
		
		if (oRes instanceof String) {
			result = (String) oRes;
		} else {
			result = ((oRes != null) ? oRes.toString() : "");
		}
		
		return result;
	}

	public String optString(String key, String defValue) {
		String result = null;
		
		Object oRes = properties.get(key);
		
		if (oRes == null) {
			result = defValue;
		} else if (oRes instanceof String) {
			result = (String) oRes;
		} else {
			result = oRes.toString();
		}
		
		return result;
	}

	public Object put(String key, Object o) {
		return properties.put(key, o);
	}

	
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int size() {
		return properties.size();
	}
	@Override
	public String toString() {
		// With no map, the type number is printed instead, for example "-1".
		String result = "";
		if (properties != null) {
			result = properties.toString();
		} else {
			result += type;
		}
		return result;
	}
}
