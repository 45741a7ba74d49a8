/*
 * Wraps one experience entry map and reads its fields on demand, keyed by uuid, major and minor.
 * parse lowercases the uuid inside the given map. Pages come from the "pages" list of the nested
 * "experience" map, and localized names and descriptions go through getLocaleValue. lastActivated
 * is runtime state kept outside the map.
 */
package com.zentaro.datamodel;

import android.util.Log;

import com.zentaro.db.EntityMap;

import java.util.List;
import java.util.Map;

public class Experience {
    public static final String TAG = "Experience";


    /**
     * 60*60 = 3600, returned by getMinRepeatInterval when the entry has no usable value.
     */
    public static final long MIN_REPEAT_INTERVAL_DEFAULT = (60*60);

    private EntityMap values;
    private Long lastActivated = null;

    private Map<String, Object> getExpValues() {
        return (Map<String, Object>)values.get("experience");
    }

    /**
     * Joins the non-null parts with "-": ("abc", "1", "2") gives "abc-1-2" and ("abc", "1", null)
     * gives "abc-1". The uuid is used exactly as passed, while keys of parsed entries hold a
     * lowercased uuid.
     */
    public static String getKey(String aUUID, String aMajor, String aMinor) {
        String keyBuilder = aUUID;
        if (aMajor != null)
            keyBuilder += "-" + aMajor;
        if (aMinor != null)
            keyBuilder += "-" + aMinor;
        return keyBuilder;
    }

    public static Experience parse(EntityMap aMap) {
        Experience exp = new Experience();
        exp.values = aMap;
        // The map must hold a String "uuid", otherwise this throws; the lowercased value is
        // written back into the caller's map.
        exp.values.put("uuid", ((String) exp.values.get("uuid")).toLowerCase());
        return exp;
    }

    public String getActivate() {
        return values.getString("activate");
    }

    public String getDescription(int aLanguageId) {
        return values.getLocaleValue("description", aLanguageId);
    }

    public String getId() {
        return values.getString("id");
    }

    public String getKey() {
        return getKey(values.getString("uuid"), values.getString("major"), values.getString("minor"));
    }

    public Long getLastActivated() {
        return lastActivated;
    }

    public String getMajor() {
        return values.getString("major");
    }

    public String getMinActivationDistance() {
        return values.getString("min_activation_distance");
    }

    /**
     * Example: "120" gives 120, while a missing value gives 3600, and "abc" gives 3600 after being
     * logged.
     */
    public Long getMinRepeatInterval() {
        Long repeatInterval = MIN_REPEAT_INTERVAL_DEFAULT;
        String inter = values.getString("min_repeat_interval");
        if (inter != null) {
            try {
                repeatInterval = Long.parseLong(inter);
            } catch (Exception e) {
                Log.e(TAG, "Wrong Repeat_Interval", e);
            }
        }
        return repeatInterval;
    }

    public String getMinor() {
        return values.getString("minor");
    }

    public String getName(int aLanguageId) {
        return values.getLocaleValue("name", aLanguageId);
    }

    /**
     * Returns null when there is no "experience" map; otherwise the "pages" list must exist and
     * aIdx must lie within it, or the call throws.
     */
    public ExperiencePage getPage(int aIdx) {
        ExperiencePage page = null;
        Map<String, Object> experience = getExpValues();
         if (getExpValues() != null) {
            List<Map<String, Object>> spotlighters = (List) experience.get("pages");
            page = new ExperiencePage(spotlighters.get(aIdx));
        }
        return page;
    }

    public int getPageCount() {
        int pages = 0;
        Map<String, Object> experience = getExpValues();
        if (getExpValues() != null) {
            List<Map<String, Object>> spotlighters = (List) experience.get("pages");
            if (spotlighters != null) {
                pages = spotlighters.size();
            }
        }

        return pages;
    }

    public String getUUID() {
        return values.getString("uuid");
    }

    public void setLastActivated(Long aLastActivated) {
        lastActivated = aLastActivated;
    }

    @Override
    public String toString() {
        return getName(0) + " Key: " + getKey();
    }
}
