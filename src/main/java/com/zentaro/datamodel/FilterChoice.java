/*
 * Builds a choice from the first entry of a map: its key becomes the choice key and its String
 * value the text; an empty map throws.
 */
package com.zentaro.datamodel;

import java.util.Map;

public class FilterChoice extends QueryParamChoice {

    public static FilterChoice parse (Map<String, Object> aMap) {
        FilterChoice choice = new FilterChoice();
        Map.Entry<String, Object> entry = aMap.entrySet().iterator().next();
        choice.key = entry.getKey();
        choice.text = (String) entry.getValue();
        return choice;
    }
}
