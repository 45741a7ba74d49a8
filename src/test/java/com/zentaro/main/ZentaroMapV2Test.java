/*
 * Tests the map screen opened from a list, and the parsing of positions. The first test opens the
 * Hotels list and taps the fab. It checks that the started intent targets ZentaroMapV2, builds
 * that activity from the intent, and waits for its GoogleMap through getMapAsync. It compares the
 * marker count with the listed names, opens one marker's info window, taps its centre with
 * synthetic touch events, and follows the dialog's neutral button to the item's detail screen. The
 * second test parses JSON whose positions use a decimal comma through Item.parseWS.
 */
package com.zentaro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zentaro.datamodel.Item;
import com.zentaro.db.EntityMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A list's map button shows one marker per listed item; a marker's info window opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class ZentaroMapV2Test {

	@Before
	public void start() {
		AppHost.startServer();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	/**
	 * Builds a touch event whose down time and event time are both the current uptime, with no
	 * meta keys, and hands it straight to the view.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void oneMarkerPerItemAndAMarkerOpensItsDetail() {
		Activity main = AppHost.launch();
		BrowseHelp.open(main, "Eat & Sleep", "Hotels");
		List<String> names = BrowseHelp.listed(main);
		AppHost.tap(main.findViewById(R.id.fab));
		// Robolectric records the started intent instead of launching it, so the test builds the
		// map activity from that intent itself.
		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(ZentaroMapV2.class.getName(), shown.getComponent().getClassName());
		FragmentActivity map = (FragmentActivity) AppHost.follow(org.robolectric.Robolectric.buildActivity(ZentaroMapV2.class, shown).setup().get());

		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		List<GoogleMap> got = new ArrayList<>();
		// The callback only collects the map. settle lets it run before got.get(0) reads it.
		fragment.getMapAsync(got::add);
		AppHost.settle();
		List<Marker> markers = got.get(0).getMarkers();
		assertEquals(names.size(), markers.size());

		// Markers are taken to be in the same order as the listed names, so a name's index picks
		// its marker.
		Marker lodge = markers.get(names.indexOf("Mountain Lodge"));
		lodge.showInfoWindow(); // as a tap on the marker does
		AppHost.settle();
		MapView mapView = (MapView) fragment.getView();
		// The info window just shown is taken to be the map view's last child.
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		// The centre of the window's layout bounds, in the map view's coordinates, is where the
		// tap lands.
		float x = (window.getLeft() + window.getRight()) / 2f, y = (window.getTop() + window.getBottom()) / 2f;
		// A down followed by an up at the same point makes a tap.
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(mapView, MotionEvent.ACTION_UP, x, y);
		AppHost.settle();
		((AlertDialog) BrowseHelp.top()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.settle();

		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(ItemViewActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the item's id as the string "3", not as a number.
		assertEquals("3", detail.getStringExtra("id"));
		Activity item = AppHost.follow(org.robolectric.Robolectric.buildActivity(ItemViewActivity.class, detail).setup().get());
		assertNotNull(AppHost.textView(item.getWindow().getDecorView(), "Mountain Lodge"));
	}

	/** A latitude and longitude sent as text with a decimal comma are read as those numbers. */
	@Test
	public void aPositionWithADecimalCommaIsRead() throws Exception {
		// Both coordinates are JSON strings with a decimal comma: "42,5" and "-1,25".
		String json = "{\"result\": [{\"type\": \"service_provider\", \"id\": 9, \"name\": \"Refugi\", \"latitude\": \"42,5\", \"longitude\": \"-1,25\"}]}";
		Item item = Item.parseWS(new EntityMap(new ObjectMapper().readValue(json, HashMap.class)), false).get(0);
		// A delta of 0 demands exactly 42.5 and -1.25, so the comma must be read as a decimal
		// point and not cut the number short.
		assertEquals(42.5, item.getLatitude(), 0);
		assertEquals(-1.25, item.getLongitude(), 0);
	}
}
