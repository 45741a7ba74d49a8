/*
 * Checks that ItemViewActivity, built by Robolectric from an intent, puts an ItemViewerFragment in
 * the content area. Depending on the intent's type extra, it also adds a detail fragment tagged
 * "view" that shows an opportunity or a service provider. Each test starts AppHost's server and
 * launches the app before opening the activity. The helper open sets the target class, runs setup
 * and then AppHost.settle. The title and text helpers read TextViews out of the detail fragment's
 * view.
 */
package com.zentaro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zentaro.ui.fragments.ItemViewerFragment;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.ui.fragments.ServiceProviderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A detail opened from an intent (the map's "view details", a search hit, a push). */
@RunWith(RobolectricTestRunner.class)
public class ItemViewActivityTest {

	@Before
	public void start() {
		AppHost.startServer();
		AppHost.launch();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	@Test
	public void intentOpensTheOpportunityOrTheServiceProvider() {
		ItemViewActivity activity = open(new Intent().putExtra("id", "2").putExtra("type", "opportunity"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ItemViewerFragment);
		Fragment view = activity.getSupportFragmentManager().findFragmentByTag("view");
		assertTrue(view instanceof OpportunityView);
		assertEquals("Night ski race", title(view));
		assertEquals("Slalom race under floodlights, open to all.", text(view, R.id.sp_description));

		// The service provider is requested with the key opportunity_id rather than id, and with
		// id 1. The test expects the provider named Casa Pepe from it.
		view = open(new Intent().putExtra("opportunity_id", "1").putExtra("type", "service_provider")).getSupportFragmentManager().findFragmentByTag("view");
		assertTrue(view instanceof ServiceProviderView);
		assertEquals("Casa Pepe", title(view));
		assertEquals("Carrer Major 1", text(view, R.id.tvAddress));
	}

	/** An id without a type (or of a type it doesn't show) leaves the viewer empty instead of failing. */
	@Test
	public void anIdWithoutATypeOpensAnEmptyViewer() {
		ItemViewActivity activity = open(new Intent().putExtra("id", "2"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ItemViewerFragment);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("view"));
	}

	private static ItemViewActivity open(Intent intent) {
		// setClass names the target, so the one intent carries both the extras and the activity to
		// start.
		intent.setClass(RuntimeEnvironment.getApplication(), ItemViewActivity.class);
		ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
		AppHost.settle();
		return activity;
	}

	private static String title(Fragment view) {
		return text(view, R.id.spview_title);
	}

	private static String text(Fragment view, int id) {
		// getView returns null until the fragment has made its view, so this relies on open having
		// already run setup and settle.
		return ((TextView) view.getView().findViewById(id)).getText().toString();
	}
}
