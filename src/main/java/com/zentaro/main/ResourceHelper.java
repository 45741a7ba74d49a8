package com.zentaro.main;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentaro.ui.glide.ResourceModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Store of the app's settings (offline "settings" file and SettingsOnline), of the i18n texts of
 * the current language (filled by LanguageUtils) and of the image resources (ResourceModel by key).
 */
public class ResourceHelper {

	public static final String TAG = "ResourceHelper";

	/** Settings keys that name an image file (in assets offline/ or a URL): kept as ResourceModel. */
	public static final String[] fileResource = { "header", "label", "dealLblImage", "register_bg", "register_logo",
			"topbar_bg", "topbar_logo", "topbar_menu", "topbar_btn_refresh", "map_icon", "share_Icon",
			"Iwantit_Button", "Booknow_Button", "Confirmation_Button", "offline_validation_button",
			"offline_consumed_button", "offline_sp_fav_icon_on", "offline_sp_fav_icon_off", "offline_pin_general" };

	private static ResourceHelper instance;

	private final Map<String, Object> resources = new ConcurrentHashMap<String, Object>();
	private final Map<String, ResourceModel> paths = new ConcurrentHashMap<String, ResourceModel>();
	private final Map<String, Object> i18n = new ConcurrentHashMap<String, Object>();

	private ResourceHelper() {
	}

	public static synchronized ResourceHelper singleton() {
		if (instance == null) {
			instance = new ResourceHelper();
		}
		return instance;
	}

	/**
	 * Accepts "RRGGBB", "AARRGGBB", with or without "#" or "0x". Six digits get full alpha. Null for
	 * null, blank or unparseable text.
	 */
	public static Integer parseColor(String color) {
		if (color == null) {
			return null;
		}
		String c = color.trim();
		if (c.startsWith("#")) {
			c = c.substring(1);
		} else if (c.startsWith("0x") || c.startsWith("0X")) {
			c = c.substring(2);
		}
		try {
			if (c.length() == 6) {
				return (int) (0xFF000000L | Long.parseLong(c, 16));
			} else if (c.length() == 8) {
				return (int) Long.parseLong(c, 16);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "parseColor: " + color);
		}
		return null;
	}

	public static int parseColor(String color, int defaultColor) {
		Integer result = parseColor(color);
		return result != null ? result : defaultColor;
	}

	/** Integer from a Number or a numeric String ("12", "12.0"); null otherwise. */
	public static Integer getSafeInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String && ((String) value).trim().length() > 0) {
			try {
				return (int) Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "getSafeInt: " + value);
			}
		}
		return null;
	}

	public static String getSafeString(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return value.toString();
	}

	// ---- settings

	/** A String value for a key that already has a ResourceModel becomes its URL to refresh from. */
	public void putResource(String key, Object value) {
		if (key == null) {
			return;
		}
		if (value == null || value == JSONObject.NULL) {
			resources.remove(key);
			return;
		}
		resources.put(key, value);
		ResourceModel model = paths.get(key);
		if (model != null && value instanceof String && !value.equals(model.getPath())) {
			updateResourceUrl(key, (String) value);
		}
	}

	@SuppressWarnings("unchecked")
	public void putResourceAll(Map properties) {
		for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) properties).entrySet()) {
			putResource(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	public void putResourcePath(String key, String path) {
		ResourceModel model = new ResourceModel(key);
		model.setPath(path);
		paths.put(key, model);
	}

	public void updateResourceUrl(String key, String url) {
		ResourceModel model = paths.get(key);
		if (model == null) {
			model = new ResourceModel(key);
			paths.put(key, model);
		}
		if (url != null && !url.equals(model.getUri())) {
			model.setUri(url);
			model.setUpdated(false);
		}
	}

	/** The ResourceModel of an image key, else the setting's value; null if absent. */
	public Object getResource(Object key) {
		if (key == null) {
			return null;
		}
		String k = key.toString();
		Object model = paths.get(k);
		return model != null ? model : resources.get(k);
	}

	public String getStringResource(String key) {
		return key == null ? null : getSafeString(resources.get(key));
	}

	public boolean getBooleanResource(String key) {
		return optBooleanResource(key, false);
	}

	public boolean optBooleanResource(String key) {
		return optBooleanResource(key, false);
	}

	/** Boolean, number (non-zero) or text "true"/"yes"/"1"; defaultValue when absent. */
	public boolean optBooleanResource(String key, boolean defaultValue) {
		Object value = key == null ? null : resources.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		} else if (value instanceof String) {
			String s = ((String) value).trim();
			return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
		}
		return defaultValue;
	}

	public int getIntResource(String key) {
		Integer value = getSafeInt(key == null ? null : resources.get(key));
		return value != null ? value : 0;
	}

	/** Colour of a settings key; black when absent or unparseable. */
	public int getColorResource(Object key) {
		Integer color = optColorResource(key);
		return color != null ? color : Color.BLACK;
	}

	private Integer optColorResource(Object key) {
		return key == null ? null : parseColor(getStringResource(key.toString()));
	}

	public void setBgColorFromResource(View view, String key) {
		Integer color = optColorResource(key);
		if (view != null && color != null) {
			view.setBackgroundColor(color);
		}
	}

	public void setTextColorFromResource(TextView view, String key) {
		Integer color = optColorResource(key);
		if (view != null && color != null) {
			view.setTextColor(color);
		}
	}

	// ---- i18n of the current language

	public void putI18nResource(String key, Object value) {
		if (key != null && value != null) {
			i18n.put(key, value);
		}
	}

	/** The text of key, or null (logged) when there is none. */
	public String getI18nString(String key) {
		Object value = key == null ? null : i18n.get(key);
		if (value == null) {
			Log.w(TAG, "No i18n for key: " + key);
			return null;
		}
		return value.toString();
	}

	/** The text of key, or the key itself when there is none. */
	public String optI18nString(String key) {
		return optI18nString(key, key);
	}

	public String optI18nString(String key, String defaultValue) {
		Object value = key == null ? null : i18n.get(key);
		return value != null ? value.toString() : defaultValue;
	}

	/** A list text (e.g. "countries", "gender"), or null. */
	public ArrayList<String> getI18nArray(String key) {
		Object value = key == null ? null : i18n.get(key);
		ArrayList<String> result = null;
		if (value instanceof List) {
			result = new ArrayList<String>();
			for (Object o : (List<?>) value) {
				result.add(String.valueOf(o));
			}
		} else if (value instanceof JSONArray) {
			result = new ArrayList<String>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				result.add(((JSONArray) value).optString(i));
			}
		}
		return result;
	}

	public void updateTextTranslation(TextView view, String key) {
		if (view != null && key != null) {
			view.setText(optI18nString(key));
		}
	}

	public void updateTextHintTranslation(EditText view, String key) {
		if (view != null && key != null) {
			view.setHint(optI18nString(key));
		}
	}
}
