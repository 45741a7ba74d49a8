/*
 * Tests the route tracker end to end. It checks that TrackAppMainActivity is a launcher activity,
 * records a route from simulated GPS fixes, stops it, and checks the route list, the saved file,
 * and the route screen's figures, lines and markers. The field lm must be set by the test before
 * fix is called. next builds a TrackRouteActivity from the last intent the main screen started,
 * and map waits for that screen's GoogleMap. The second test puts serialized data of another kind
 * in the track file and expects an empty list.
 */
package com.zentaro.tracking;

import static com.zentaro.ui.widgets.TrackingFragmentTest.find;
import static com.zentaro.ui.widgets.TrackingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.zentaro.main.AppHost;
import com.zentaro.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackAppMainActivityTest {
	private LocationManager lm;

	/**
	 * Longitude and accuracy stay fixed, speed is in m/s and the time is the current elapsed
	 * clock. idleFor then moves the main looper clock on by seconds and runs due tasks, which is
	 * how time passes between fixes.
	 */
	private void fix(double lat, float speed, int seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(1.52);
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity that main started last. */
	private static Activity next(Activity main) {
		ActivityController<TrackRouteActivity> c = Robolectric.buildActivity(TrackRouteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return c.get();
	}

	private static GoogleMap map(Activity a) {
		// A one-element array holds the map, because the anonymous callback cannot assign a local.
		// idle lets the callback run before the read.
		final GoogleMap[] map = new GoogleMap[1];
		((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		idle();
		return map[0];
	}

	@Test
	public void recordsListsAndShowsRoutes() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppHost.bindable(TrackerService.class);
		boolean launcher = false;
		// Asks the package manager for this package's MAIN/LAUNCHER activities; any match naming
		// TrackAppMainActivity sets the flag.
		for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
			launcher |= TrackAppMainActivity.class.getName().equals(ri.activityInfo.name);
		}
		assertTrue(launcher);
		// setup drives create, start and resume. The controller is kept so the test can later
		// pause, resume and recreate the same activity.
		ActivityController<TrackAppMainActivity> mc = Robolectric.buildActivity(TrackAppMainActivity.class).setup();
		TrackAppMainActivity main = mc.get();

		find(main.getWindow().getDecorView(), "New route").performClick();
		Activity rec = next(main);
		rec.findViewById(R.id.start).performClick();
		idle();
		// Three gaps of 0.001 degrees, about 111 m each, make about 333 m. The waits of 10, 10 and
		// 20 seconds make 40 s. The speeds 2, 8.5 and 11 m/s are 7.2, 30.6 and 39.6 km/h.
		fix(42.500, 2, 10);
		fix(42.501, 2, 10);
		fix(42.502, 8.5f, 20);
		fix(42.503, 11, 0);
		// 333 m is shown as "0.33" km.
		assertEquals("0.33", text(rec.getWindow().getDecorView(), R.id.distance));
		// The top speed comes from the last fix: 11 m/s × 3.6 = 39.6 km/h.
		assertEquals("39.6 km/h", text(rec.getWindow().getDecorView(), R.id.top_speed));
		// 333 m over 40 s is 8.33 m/s, or 30 km/h.
		assertEquals("30.0 Km/h", text(rec.getWindow().getDecorView(), R.id.avg_speed));
		// The chronometer base is set at start, so now minus base is the 10 + 10 + 20 idled
		// seconds; the last fix idles 0.
		assertEquals(40, (SystemClock.elapsedRealtime() - ((android.widget.Chronometer) rec.findViewById(R.id.time)).getBase()) / 1000);
		rec.findViewById(R.id.stop).performClick();
		rec.findViewById(R.id.back).performClick();
		assertTrue(rec.isFinishing());
		// The new route shows up in the list only after main is paused and resumed.
		mc.pause().resume();

		ListView list = main.findViewById(R.id.track_routes);
		assertEquals(1, list.getAdapter().getCount());
		// A non-empty track file shows the route was written out when it was stopped.
		assertTrue(new File(main.getExternalFilesDir(null), "trackAppMainData.dat").length() > 0);
		// Without measure and layout the ListView creates no child rows, and getChildAt would
		// return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("00:00:40", text(list.getChildAt(0), R.id.route_time));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity show = next(main);
		assertEquals("0.33", text(show.getWindow().getDecorView(), R.id.distance));
		GoogleMap m = map(show);
		// Segments newest first, coloured by speed against the 30 km/h average.
		int[] colors = {Color.YELLOW, Color.BLUE, Color.GREEN};
		// Three polylines, one per segment between the four fixes.
		assertEquals(3, m.getPolylines().size());
		for (int i = 0; i < 3; i++) assertEquals(colors[i], m.getPolylines().get(i).getColor());
		// Marker 0 is START and marker 1 is END, as the latitudes below confirm.
		assertEquals("END", m.getMarkers().get(1).getTitle());
		// START on the first point, END on the last.
		assertEquals(42.500, m.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(42.503, m.getMarkers().get(1).getPosition().latitude, 1e-9);

		// A route with no point is listed and shows no line.
		find(main.getWindow().getDecorView(), "New route").performClick();
		rec = next(main);
		// Start and stop with no fix in between give a route with no point.
		rec.findViewById(R.id.start).performClick();
		rec.findViewById(R.id.stop).performClick();
		// A second stop lists nothing more.
		rec.findViewById(R.id.stop).performClick();
		mc.pause().resume();
		// The empty route is listed too, and the extra stop added no third entry.
		assertEquals(2, list.getAdapter().getCount());
		list.layout(0, 0, 480, 800);
		// The second row is clicked at position 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		show = next(main);
		// No points give a distance of "0.00" and no markers on the map.
		assertEquals("0.00", text(show.getWindow().getDecorView(), R.id.distance));
		assertTrue(map(show).getMarkers().isEmpty());

		// Turned, the screen is built again and lists the two routes read back from the saved file.
		main = mc.recreate().get();
		// Two routes are read back from the file after recreate.
		assertEquals(2, ((ListView) main.findViewById(R.id.track_routes)).getAdapter().getCount());
		// Left, the screen lets a later one open.
		mc.pause().stop().destroy();
	}

	@Test
	public void aFileOfOtherDataIsNotTakenForTheTrackList() throws Exception {
		// Another program's data where the tracks are kept: a list of numbers.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "trackAppMainData.dat");
		// A serializable ArrayList of BigDecimal is written, so the file reads back as an object
		// of another kind than a route list.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new ArrayList<>(Arrays.asList(new BigDecimal("1.5"), new BigDecimal("42"))));
		}
		ActivityController<TrackAppMainActivity> mc = Robolectric.buildActivity(TrackAppMainActivity.class).setup();
		ListView list = mc.get().findViewById(R.id.track_routes);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Data of another kind gives an empty list, not a crash.
		assertEquals(0, list.getAdapter().getCount());
		mc.pause().stop().destroy();
	}
}
