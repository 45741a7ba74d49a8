/*
 * Reads a sort option list out of a loosely typed map into choices, marks the choice whose key
 * matches the selected value, and writes that choice out as a sort_by query fragment.
 */
package com.zentaro.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sort extends QueryParam {

	/**
	 * Returns null when the map has no options list. The unchecked casts mean a wrongly typed
	 * entry only fails later, with ClassCastException. If several choices share the selected key,
	 * each one is marked, but toString uses only the first.
	 */
	public static Sort parse(Map<String,?> sortParam) {

		Sort result = null;
		List<Map<String,String>> options = (List<Map<String,String>>)sortParam.get("options");
		if (options != null) {
			result = new Sort();
			for(Map<String, String> option: options) {
				QueryParamChoice param = new QueryParamChoice();
				param.key = (String)option.get("key");
				param.text = (String)option.get("value");
				result.addChoice(param);				
			}
			String selected = (String)sortParam.get("selected");
			ArrayList<QueryParamChoice> allSortOptions = result.getChoices();
			if (selected != null && allSortOptions != null) {
				for(int i = 0; i < allSortOptions.size(); i++)
				{
					if (selected.equals(allSortOptions.get(i).key))
						allSortOptions.get(i).selected = true;
				}
			}
			
		}
		return result;
	}

	// Appends only the first selected choice
	public void toString(StringBuffer s) {
		if (getChoices()!= null)
			for(QueryParamChoice sort: this.getChoices()) { 
				if (sort.selected) {
					s.append("&sort_by=" + sort.key);
					return;
				}
			}
	}
}
