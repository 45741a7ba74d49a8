/*
 * Parses one filter definition map into the inherited QueryParam fields and appends its selected
 * choices to a query string. Choices come from the "choices" list. A choice is marked selected
 * when its key appears in "selected_values".
 */
package com.zentaro.datamodel;

import android.util.Log;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Filter extends QueryParam {

    public static Filter parse (Map<String, Object> aMap) {
        Filter dataModel = new Filter();
        dataModel.name = (String) aMap.get("name");
        dataModel.reference = (String) aMap.get("filter_type");
        String type = (String) aMap.get("type");
        // "type" must be present, or equals throws; any value other than "multiple" or "single" is
        // only logged and leaves type unchanged.
        if (type.equals("multiple")) {
            dataModel.type = "multiple";
        } else if (type.equals("single")) {
            dataModel.type = "single";
        } else {
            Log.e("QueryParam", "Filter type not expected: " +type);
        }

        List<Map<String, Object>> choices = (List<Map<String, Object>>) aMap.get("choices");
        // The "choices" list is required here; selected keys without a matching choice are
        // ignored.
        for (Map<String, Object> choice : choices) {
            FilterChoice filterChoice = FilterChoice.parse(choice);
            dataModel.choices.add(filterChoice);
        }
        List<String> selectedValues = (List<String>) aMap.get("selected_values");
        if (selectedValues != null) {
            for (String selected : selectedValues) {
                for (QueryParamChoice iter : dataModel.getChoices()) {
                    if (selected.equals(iter.key)) {
                        iter.selected = true;
                    }
                }
            }
        }
        return dataModel;
    }

    /**
     * Example with reference "cat" and choice key "5" selected: single gives "&cat=5", multiple
     * gives "&cat[5]=1", once per selected choice.
     */
    public void toString(StringBuffer query) {
        for (QueryParamChoice choice : choices) {
            if (choice.selected) {
                query.append("&");
                if (type.equals("single")) {
                    query.append(reference +"=" + choice.key);
                } else {
                    query.append(reference + "[" +choice.key+"]" + "=1");
                }
            }
        }
    }
}
