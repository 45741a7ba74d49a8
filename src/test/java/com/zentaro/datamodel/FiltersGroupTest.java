/*
 * Parses FiltersGroup from maps shaped like the server's JSON and compares the query that toString
 * builds.
 */
package com.zentaro.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The query that a list's filters and sort add to its URL. */
@RunWith(RobolectricTestRunner.class)
public class FiltersGroupTest {

	/**
	 * One category filter with two choices keyed by id and one selected id; the type decides the
	 * query form.
	 */
	private static Map<String, Object> filter(String type, String selected) {
		return Map.of("name", "Category", "filter_type", "category", "type", type,
				"choices", List.of(Map.of("11", "Restaurants"), Map.of("12", "Hotels")), "selected_values", List.of(selected));
	}

	private static final Map<String, Object> ORDER = Map.of("options",
			List.of(Map.of("key", "name", "value", "Name"), Map.of("key", "price", "value", "Price")), "selected", "price");

	@Test
	public void selectedChoicesAndSortBecomeTheQuery() {
		FiltersGroup multiple = FiltersGroup.parse(Map.of("filters",
				Map.of("filter", "flexible", "label", "Filters", "filters", List.of(filter("multiple", "12"))), "order", ORDER));
		// "multiple" with "12" selected gives "&category[12]=1"; the order's selected key "price"
		// adds "&sort_by=price".
		assertEquals("&category[12]=1&sort_by=price", multiple.toString());
		FiltersGroup single = FiltersGroup.parse(Map.of("filters",
				Map.of("filter", "flexible", "filters", List.of(filter("single", "11")))));
		// "single" with "11" gives "&category=11"; with no "order" map there is no sort_by.
		assertEquals("&category=11", single.toString());
	}

	@Test
	public void onlyFlexibleFiltersAreSent() {
		FiltersGroup fixed = FiltersGroup.parse(Map.of("filters",
				Map.of("filter", "fixed", "filters", List.of(filter("multiple", "12"))), "order", ORDER));
		// A "fixed" group leaves filters null, while the sort is still sent.
		assertNull(fixed.filters);
		assertEquals("&sort_by=price", fixed.toString());
	}
}
