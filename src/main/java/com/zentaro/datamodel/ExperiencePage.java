/*
 * Read-only view over one experience page map, held as passed without copying. Plain fields are
 * cast to String straight from the map. Body, button text, extra action and title are localized
 * through EntityMap.getLocaleValueFromMap with the given locale id.
 */
package com.zentaro.datamodel;

import com.zentaro.db.EntityMap;

import java.util.Map;

public class ExperiencePage {
    private Map<String, Object> values = null;

    public ExperiencePage(Map<String, Object> aMap) {
        values = aMap;
    }

    public String getAction() {
        return (String) values.get("action");
    }

    public String getBgImage() {
        return (String) values.get("background_image");
    }

    public String getBody(int aLocale) {
        return EntityMap.getLocaleValueFromMap(values, "body", aLocale);
    }

    public String getButtonText(int aLocale) {
        return EntityMap.getLocaleValueFromMap(values, "buttonText", aLocale);
    }

    public String getExperience() {
        return (String) values.get("experience");
    }

    public String getExtraAction(int aLocale) {
        return EntityMap.getLocaleValueFromMap(values, "extraAction", aLocale);
    }

    public String getIcon() {
        return (String) values.get("icon");
    }

    public String getTitle(int aLocale) {
        return EntityMap.getLocaleValueFromMap(values, "title", aLocale);
    }
}
