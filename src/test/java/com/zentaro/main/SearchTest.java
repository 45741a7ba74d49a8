/*
 * Tests text search in the main activity against the local server that AppHost runs. Each test
 * launches the app and hands it an ACTION_SEARCH intent carrying the query. It then checks one of
 * three things: the item names listed, the distance text in a provider's row, or the refusal
 * dialog for a short query. The search helper delivers the intent to the running activity as a new
 * intent, then settles so the reply and the list update finish before the assertions run.
 */
package com.zentaro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Text search, as Android hands the query to Zentaro (singleTop) after the search fab. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The server is started before each test so the launched app has something to query.
	 */
	@Before
	public void start() {
		AppHost.startServer();
	}

	/**
	 * The server is stopped after each test so the next test starts its own.
	 */
	@After
	public void stop() {
		AppHost.stopServer();
	}

	public static void search(Activity main, String query) {
		// The query travels in the SearchManager.QUERY extra, where a searchable activity reads
		// it.
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// The intent goes through onNewIntent on the activity that is already running, not to a
		// fresh activity, so the same main screen shows the result.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
		AppHost.settle();
	}

	@Test
	public void searchListsOnlyTheItemsHoldingTheWord() {
		Activity main = AppHost.launch();
		// The search fab is tapped first, as a user opens search before the query arrives.
		AppHost.tap(main.findViewById(R.id.fab));
		search(main, "sauna");
		// Only these two items hold the word, and listed returns them in the order shown.
		assertEquals(List.of("Hotel Nord", "Spa afternoon"), BrowseHelp.listed(main));
	}

	/** The system's search hands the query to SearchableActivity, which lists the hits. */
	@Test
	public void searchableActivityListsTheHitsOfItsQuery() {
		AppHost.launch();
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sauna")
				.setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class);
		// setup runs create, start and resume with this intent as the launch intent, so the
		// activity finds the query in getIntent.
		SearchableActivity activity = org.robolectric.Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		AppHost.settle();
		ListView list = activity.getListView();
		List<String> names = new java.util.ArrayList<>();
		// Adapter positions count header rows first, so the loop starts after them and casts only
		// item rows to ItemInterface.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			names.add(((com.zentaro.datamodel.ItemInterface) list.getAdapter().getItem(i)).getName());
		}
		assertEquals(List.of("Hotel Nord", "Spa afternoon"), names);
	}

	/** A provider's row shows its distance once the user's location is known. */
	@Test
	public void aProvidersRowShowsItsDistanceAfterALocationFix() {
		// The permission, an enabled GPS provider and a simulated fix are all in place before
		// launch, so the app already has a position when it builds the rows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.5063);
		fix.setLongitude(1.5218);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		Activity main = AppHost.launch();
		search(main, "sauna");
		ListView list = (ListView) main.findViewById(R.id.lvElements);
		// The first position after the headers is the first hit, which the order above makes Hotel
		// Nord.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list); // Hotel Nord
		String extra = ((TextView) row.findViewById(R.id.tvSubtitle2)).getText().toString();
		// The subtitle must be the area name, a middle dot, then a number with exactly two
		// decimals and either separator, then km or m; for example "1,23 km" or "450.00 m" both
		// match.
		assertTrue(extra, extra.matches("Vall Blanca · \\d*[.,]\\d\\d k?m"));
	}

	@Test
	public void aQueryShorterThanThreeCharactersIsRefused() {
		Activity main = AppHost.launch();
		// Two characters, one fewer than the three the search needs.
		search(main, "sp");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		// The expected text is the localized searchNumberOfCharsKey string, or the
		// connection-error body when that key has no translation.
		assertEquals(ResourceHelper.singleton().optI18nString("searchNumberOfCharsKey", main.getString(R.string.connection_error_body)),
				shadowOf(alert).getMessage());
		// A null list view shows that no result list was ever built.
		assertNull(main.findViewById(R.id.lvElements));
	}
}
