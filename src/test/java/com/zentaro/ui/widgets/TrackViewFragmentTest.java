/*
 * Saves a three-point track to the app's external files directory, then opens it through Services
 * and My tracks. It checks the list row, the track screen's figures, the start and end markers on
 * its map and the colours of its route tiles. The server runs once for the whole class. Colours
 * are checked by decoding the overlay's tiles around the route's middle point and counting
 * strongly red and strongly green opaque pixels.
 */
package com.zentaro.ui.widgets;

import static com.zentaro.ui.widgets.TrackingFragmentTest.current;
import static com.zentaro.ui.widgets.TrackingFragmentTest.tapTile;
import static com.zentaro.ui.widgets.TrackingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.tracking.ColoredPolylineTileOverlay;
import com.zentaro.tracking.TrackRoute;
import com.zentaro.tracking.TrackWaypoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackViewFragmentTest {

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Every point shares longitude 1.52. Seconds are multiplied by 10^9 before storing; for
	 * example, 200 s is stored as 200000000000.
	 */
	private static TrackWaypoint point(double lat, long seconds) {
		TrackWaypoint w = new TrackWaypoint();
		w.setLatitude(lat);
		w.setLongitude(1.52);
		w.setTime(seconds * 1000000000L);
		return w;
	}

	@Test
	public void listsAndShowsASavedTrack() throws Exception {
		// 111 m slowly (200 s), then 111 m fast (10 s, the top speed).
		TrackRoute r = new TrackRoute();
		r.setName("Ridge");
		r.setTotalDistance(222.1);
		r.setTopSpeed(40);
		// 210000 is 210 s in milliseconds, shown as 00:03:30 in the list and 03:30 on the track
		// screen. 222.1 m shows as 0.22 km, and 222.1 m over 210 s is 1.058 m/s, about 3.8 km/h.
		r.setTotalTime(210000);
		r.addWaypoint(point(42.500, 0));
		r.addWaypoint(point(42.501, 200));
		r.addWaypoint(point(42.502, 210));
		TrackingFragment.saveTrack(RuntimeEnvironment.getApplication().getExternalFilesDir(null), r);

		Activity main = AppHost.launch();
		tapTile(main, "Services");
		tapTile(main, "My tracks");
		main.findViewById(R.id.topbar_custom).performClick();
		AppHost.settle();
		ListView list = current(main).getView().findViewById(R.id.lvList);
		View row = list.getChildAt(0);
		assertEquals("Ridge", text(row, R.id.tvTitle));
		assertEquals("0.22 km", text(row, R.id.tvDistance));
		assertEquals("00:03:30", text(row, R.id.tvTime));
		assertEquals("3.8 Km/h", text(row, R.id.tvAvgSpeed));

		list.performItemClick(row, 0, 0);
		AppHost.settle();
		assertTrue(current(main) instanceof TrackViewFragment);
		View v = current(main).getView();
		assertEquals("Ridge", text(v, R.id.tvTitle));
		assertEquals("0.22", text(v, R.id.distance));
		assertEquals("40.0 km/h", text(v, R.id.top_speed));
		assertEquals("3.8 Km/h", text(v, R.id.avg_speed));
		assertEquals("03:30", text(v, R.id.time));

		final GoogleMap[] map = new GoogleMap[1];
		((MapView) v.findViewById(R.id.location_map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		// Idling the main looper runs the getMapAsync callback, so map[0] is set before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, map[0].getMarkers().size());
		assertEquals("START", map[0].getMarkers().get(0).getTitle());
		assertEquals(42.500, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals("END", map[0].getMarkers().get(1).getTitle());
		assertEquals(42.502, map[0].getMarkers().get(1).getPosition().latitude, 1e-9);
		TileProvider tiles = map[0].getTileOverlays().get(0).getTileProvider();
		assertTrue(tiles instanceof ColoredPolylineTileOverlay);
		// Zoom 15 around the route: the slow start is drawn red, the fast end green.
		int z = 15, n = 1 << z, x = (int) ((1.52 + 180) / 360 * n);
		double lat = Math.toRadians(42.501);
		// Row of latitude 42.501 in the same scheme. The rows above and below are read too, so the
		// route is still covered if it crosses a row border.
		int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
		int red = 0, green = 0;
		for (int ty = y - 1; ty <= y + 1; ty++) {
			Tile t = tiles.getTile(x, ty, z);
			Bitmap b = BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
			for (int px = 0; px < b.getWidth(); px++) {
				for (int py = 0; py < b.getHeight(); py++) {
					int c = b.getPixel(px, py);
					// Pixels that are not fully opaque are skipped, so antialiased edges count for
					// neither colour.
					if (Color.alpha(c) < 255) continue;
					if (Color.red(c) > 200 && Color.green(c) < 100) red++;
					if (Color.green(c) > 120 && Color.red(c) < 40) green++;
				}
			}
		}
		// More than 20 pixels of each colour shows that both segments were drawn, each in its own
		// colour.
		assertTrue("red " + red, red > 20);
		assertTrue("green " + green, green > 20);
	}
}
