/*
 * Map from experience key (uuid-major-minor) to Experience. parse keeps only experiences with at
 * least one page, and a later entry with the same key replaces an earlier one.
 */
package com.zentaro.datamodel;

import com.zentaro.db.EntityMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExperienceSet extends HashMap<String, Experience> {

    public static ExperienceSet parse(List<Map<String, Object>> source) {
        ExperienceSet dataModel = new ExperienceSet();
        for (Map<String, Object> entry : source) {
            Experience experience = Experience.parse(new EntityMap(entry));
            if (experience.getPageCount() > 0) {
                dataModel.putExperience(experience);
            }
        }
        return dataModel;
    }

    public Experience getExperience(String aKeyExp) {
        return get(aKeyExp);
    }

    /**
     * Linear scan over the values; returns the first id match in hash iteration order, or null;
     * aExpId must not be null.
     */
    public Experience getExperienceById(String aExpId) {
        Experience exp = null;
        Experience iter = null;
        for (Entry<String, Experience> entry : entrySet()) {
            iter = entry.getValue();
            if (aExpId.equals(iter.getId())) {
                exp = entry.getValue();
                break;
            }
        }
        return exp;

    }

    public Experience getExperienceById(String aUUID, String aMajor, String aMinor) {
        return get(Experience.getKey(aUUID, aMajor, aMinor));
    }

    /**
     * Removes by the experience's key and returns the removed entry, or null when none was stored
     * under it.
     */
    public Experience getRemoveExperience(Experience aExp) {
        return remove(aExp.getKey());
    }

    public Experience putExperience(Experience exp) {
        return put(exp.getKey(), exp);
    }
}
