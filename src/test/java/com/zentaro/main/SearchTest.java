package com.zentaro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** C1: text search, as Android hands the query to Zentaro (singleTop) after the search fab. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void start() {
		AppHost.startServer();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	public static void search(Activity main, String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
		AppHost.settle();
	}

	@Test
	public void searchListsOnlyTheItemsHoldingTheWord() {
		Activity main = AppHost.launch();
		AppHost.tap(main.findViewById(R.id.fab));
		search(main, "sauna");
		assertEquals(List.of("Hotel Nord", "Spa afternoon"), BrowseHelp.listed(main));
	}

	@Test
	public void aQueryShorterThanThreeCharactersIsRefused() {
		Activity main = AppHost.launch();
		search(main, "sp");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(ResourceHelper.singleton().optI18nString("searchNumberOfCharsKey", main.getString(R.string.connection_error_body)),
				shadowOf(alert).getMessage());
		assertNull(main.findViewById(R.id.lvElements));
	}
}
