/*
 * Drives the lodging search form in the running app against the test server, which is started
 * before each test and stopped after it. The test checks the form's starting values and that the
 * children count stays at 0 when lowered from 0. It then picks today in the form's calendar grid
 * and raises the adults and children. Last, it checks that the search lists only the lodging with
 * room for that party.
 */
package com.zentaro.ui.fragments;

import static com.zentaro.main.BrowseHelp.listed;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.GridView;
import android.widget.TextView;

import com.zentaro.main.AppHost;
import com.zentaro.main.BrowseHelp;
import com.zentaro.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The lodging search form (date from its calendar, nights, adults, children within their limits) and its result list. */
@RunWith(RobolectricTestRunner.class)
public class SearchFormViewTest {

	@Before
	public void start() {
		AppHost.startServer();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	@Test
	public void theFormListsTheLodgingsWithRoomForEveryone() {
		Activity main = AppHost.launch();
		BrowseHelp.open(main, "Services", "Book a room");
		assertEquals("2", text(main, R.id.TodayText));
		assertEquals("2", text(main, R.id.AdultsNumber));
		assertEquals("0", text(main, R.id.ChildrenNumber));
		AppHost.touch(main.findViewById(R.id.stepperMinusChildren), 1, 1); // a finger's tap reaches only a view that takes taps
		// Tapping minus at 0 leaves the count at 0, so the stepper has a floor.
		assertEquals("0", text(main, R.id.ChildrenNumber));
		AppHost.tap(main.findViewById(R.id.SearchCalendar));
		GridView grid = (GridView) BrowseHelp.top().findViewById(R.id.gridview);
		Calendar day = Calendar.getInstance();
		// Takes the month's days to fill the grid's last cells, with padding before them. For
		// example, with 35 cells, a 31-day month and today the 10th: 35 - 31 + 10 - 1 = 13.
		int position = grid.getCount() - day.getActualMaximum(Calendar.DAY_OF_MONTH) + day.get(Calendar.DAY_OF_MONTH) - 1;
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		AppHost.settle();
		// The chosen day is shown in the device's short date format, so the expected text is made
		// with the same DateFormat rather than written as a fixed string.
		assertEquals(DateFormat.getDateFormat(main).format(day.getTime()), ((TextView) main.findViewById(R.id.Date)).getText().toString());

		// From the starting 2 adults and 0 children, these three taps give 4 adults and 1 child.
		AppHost.tap(main.findViewById(R.id.StepperPlusAdults));
		AppHost.tap(main.findViewById(R.id.StepperPlusAdults));
		AppHost.tap(main.findViewById(R.id.stepperPlusChildren));
		AppHost.tap(main.findViewById(R.id.searchButton));
		// 4 adults and a child: only the lodge (8 places) has room, the hotel takes 4.
		assertEquals(List.of("Mountain Lodge"), listed(main));
	}

	/**
	 * Reads the text of the view with that id; the cast fails if the id names a view that is not a
	 * TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
