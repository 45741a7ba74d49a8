/*
 * Checks the category list screen: its offers and services tabs, the sort, the filters, and the
 * calendar that picks a day in the "What's on" folder. Each test launches the main activity
 * against a fresh local test server. BrowseHelp opens categories, reads the names listed and picks
 * from the choice dialogs. Dates in the calendar tests are computed from today, so the expected
 * month and day follow the clock.
 */
package com.zentaro.ui.fragments;

import static com.zentaro.main.BrowseHelp.listed;
import static com.zentaro.main.BrowseHelp.open;
import static com.zentaro.main.BrowseHelp.pick;
import static com.zentaro.main.BrowseHelp.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.zentaro.main.AppHost;
import com.zentaro.main.BrowseHelp;
import com.zentaro.main.R;
import com.zentaro.main.SearchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** A category's item list with its tabs, sort and filters; the date range of a time folder. */
@RunWith(RobolectricTestRunner.class)
public class GenericListFragmentTest {

	@Before
	public void start() {
		AppHost.startServer();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	@Test
	public void categoryListShowsItsTabsAndASortReordersIt() {
		Activity main = AppHost.launch();
		open(main, "Eat & Sleep", "Restaurants");
		// Offers of the coming week: the lunch menu has ended.
		assertEquals(List.of("Two-for-one fondue"), listed(main));
		// The services tab swaps the offers for the category's service providers.
		AppHost.tap(main.findViewById(R.id.tvTabServices));
		assertEquals(List.of("Casa Pepe"), listed(main));
		// Back returns to the parent category, where "Hotels" can be opened by name.
		main.onBackPressed();
		AppHost.settle();
		open(main, "Hotels");
		assertEquals(List.of("Hotel Nord", "Mountain Lodge"), listed(main));
		// One category among the hotels: no filter to offer, so the sort bar shows.
		assertEquals(View.GONE, main.findViewById(R.id.flFilters).getVisibility());
		AppHost.tap(main.findViewById(R.id.flOrder));
		// Choosing "Price" in the sort's choice list reorders the items listed.
		pick(R.id.lvChoices, "Price");
		assertEquals(List.of("Mountain Lodge", "Hotel Nord"), listed(main));
	}

	@Test
	public void aFilterNarrowsTheList() {
		Activity main = AppHost.launch();
		SearchTest.search(main, "ski");
		assertEquals(List.of("Hotel Nord", "Night ski race"), listed(main));
		AppHost.tap(main.findViewById(R.id.flFilters));
		// The category filter is reached through the topmost dialog's "Category" entry. tvDone
		// closes the choice and tvOk applies the filter.
		AppHost.tap(AppHost.textView(BrowseHelp.top().getWindow().getDecorView(), "Category"));
		pick(R.id.lvChoices, "Hotels");
		tapInDialog(R.id.tvDone);
		tapInDialog(R.id.tvOk);
		assertEquals(List.of("Hotel Nord"), listed(main));
	}

	/** A sort's choice list open when the screen turns closes; the list stays, and its sort opens again. */
	@Test
	public void aChoiceListOpenAtARotationClosesAndTheListStays() {
		Activity main = AppHost.launch();
		open(main, "Eat & Sleep", "Hotels");
		AppHost.tap(main.findViewById(R.id.flOrder));
		// rotate returns the recreated activity, so later lookups must use it and not main.
		Activity turned = AppHost.rotate(main);
		assertTrue(listed(turned).contains("Hotel Nord"));
		AppHost.tap(turned.findViewById(R.id.flOrder));
		pick(R.id.lvChoices, "Price");
		List<String> sorted = listed(turned);
		assertTrue(sorted.indexOf("Mountain Lodge") < sorted.indexOf("Hotel Nord"));
	}

	@Test
	public void aDayPickedInTheCalendarListsTheOpportunitiesOfThatDay() {
		Activity main = AppHost.launch();
		open(main, "What's on");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 5); // "Jazz in the square" runs from day 5 to 6, the ski race on day 2
		// When five days ahead falls in the next month, the calendar is moved on one month first.
		if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
			tapInDialog(R.id.next);
		}
		GridView grid = (GridView) BrowseHelp.top().findViewById(R.id.gridview);
		// The month's days are counted as the grid's last cells: in a 42-cell grid for a 30-day
		// month, day 12 is at 42 - 30 + 12 - 1 = 23.
		int position = grid.getCount() - day.getActualMaximum(Calendar.DAY_OF_MONTH) + day.get(Calendar.DAY_OF_MONTH) - 1;
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		AppHost.settle();
		assertEquals(List.of("Jazz in the square"), listed(main));
	}

	@Test
	public void aYearLaterNoDayIsMarkedAsTheChosenOne() {
		Activity main = AppHost.launch();
		open(main, "What's on");
		// Twelve taps on next move the calendar a year ahead.
		for (int i = 0; i < 12; i++) tapInDialog(R.id.next);
		GridView grid = (GridView) BrowseHelp.top().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++) {
			// Each day cell's background is a ColorDrawable, and none may carry the colour this
			// test checks against.
			assertNotEquals(0xFF88B6DB, ((ColorDrawable) grid.getAdapter().getView(i, null, grid).getBackground()).getColor());
		}
	}
}
