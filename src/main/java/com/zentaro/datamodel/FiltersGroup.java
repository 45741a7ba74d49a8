/*
 * Parses the filter settings and sort order of a map and turns them back into a query string.
 * Filters are read only when the "filters" map has "filter" equal to "flexible". Otherwise filters
 * and filtersDescription stay null, and order stays null without an "order" map. toString
 * concatenates each filter's selected parts, then the order part.
 */
package com.zentaro.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class FiltersGroup {

    public ArrayList<Filter> filters = null;

    public String filtersDescription = null;

    public Sort order = null;


    public static FiltersGroup parse (Map<String, Object> aMap) {
        Map<String, Object> safeset = (Map<String, Object>) aMap .get("filters");
        FiltersGroup dataModel = new FiltersGroup();

        if (safeset != null && "flexible".equals(safeset.get("filter"))) {
            List<Map<String, Object>> filters = (List<Map<String, Object>>) safeset.get("filters");
            if (filters != null) {
                dataModel.filters = new ArrayList<Filter>();
                for (Map<String, Object> filter : filters) {
                    Filter filterObject = Filter.parse(filter);
                    dataModel.filters.add(filterObject);
                }
            }
            dataModel.filtersDescription = (String)safeset.get("label");
        }

        Map<String, Object> order = (Map<String, Object>) aMap .get("order");
        if (order != null) {
            dataModel.order = Sort.parse(order);
        }

        return dataModel;
    }

    /**
     * Example: one single filter "cat" with key "5" selected and no order gives "&cat=5"; with
     * nothing selected and no order the result is empty.
     */
    public String toString() {
        StringBuffer query = new StringBuffer("");
        if (filters != null) {
            for (Filter iter : filters) {
                iter.toString(query);
            }
        }
        if (order != null) {
            order.toString(query);
        }
        return query.toString();
    }
}
