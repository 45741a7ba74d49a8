/*
 * Tests TrackerService's recording rules, its static checkTrackWay, and the speed colours of
 * ColoredPolylineTileOverlay. A Robolectric-built service receives fixes straight through
 * onLocationChanged. The observer starts tracking as soon as the route is ready and counts
 * warnings. fix moves SystemClock forward after each fix, so waypoint times differ by exactly the
 * given seconds. The other two tests work on hand-built waypoints and the static colour helpers.
 */
package com.zentaro.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own service and warning
	 * count.
	 */
	private final TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
	private int warnings;
	private final TrackRouteObserver observer = new TrackRouteObserver() {
		public void onShowDebugInfo(String debugInfo) {}
		public void onSignalChanged() {}
		public void onTrackRouteChange() {}
		public void onTrackRouteNewAltitude(double newAltitude) {}
		public void onTrackRouteNewSpeed(double newSpeed) {}
		// Tracking starts from the ready callback, which is why fixes sent right after
		// initTrackRoute are recorded.
		public void onTrackRouteReadyToStart() { service.starTrack(); }
		public void onTrackRouteWarningCondition() { warnings++; }
	};

	/** A fix at lat (0.001 degrees = 111 m), then the clock runs on by seconds. */
	private void fix(double lat, float accuracy, float speed, int seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(1.52);
		l.setAccuracy(accuracy);
		// A negative speed leaves the fix with no speed, so the service must derive it from
		// distance and time.
		if (speed >= 0) l.setSpeed(speed);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		service.onLocationChanged(l);
		org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
	}

	@Test
	public void speedIsTheMeanOfTheLastFiveSegmentsAndAFixSpeedWins() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.initTrackRoute(observer);
		// Five fixes 0.001 degrees (111.07 m) and 10 s apart give segments of 11.1 m/s, or 40
		// km/h. The next segment takes 40 s, or 10 km/h.
		for (int i = 0; i < 5; i++) fix(42.500 + i * 0.001, 5, -1, 10);
		fix(42.505, 5, -1, 40);
		fix(42.506, 5, -1, 0);
		TrackRoute r = service.getTrackRoute();
		assertEquals(7, r.getWaypoints().size());
		// Waypoint 5 closes the fifth 40 km/h segment.
		assertEquals(40.0, r.getWaypoints().get(5).getSpeed(), 0.1);
		// Four segments at 40 km/h and one at 10.
		assertEquals(34.0, r.getWaypoints().get(6).getSpeed(), 0.1);
		// The top speed is 40, not the 10 km/h of the last segment.
		assertEquals(40.0, r.getTopSpeed(), 0.1);
		// Six segments × 111.07 m ≈ 666.4 m, over 5 × 10 + 40 = 90 s (90000 ms), give 7.4 m/s ≈
		// 26.66 km/h.
		assertEquals(666.4, r.getTotalDistance(), 0.5);
		assertEquals(90000, r.getTotalTime());
		assertEquals(26.66, r.getAvgSpeed(), 0.05);

		// An accuracy of 100 m makes the fix rejected: no waypoint is added, one warning is raised
		// and the signal strength is 0.
		fix(42.507, 100, -1, 10);
		assertEquals(7, r.getWaypoints().size());
		assertEquals(1, warnings);
		assertEquals(0, service.getSignalStrength());
		// The same position with a good accuracy and a fix speed of 5 m/s records 5 × 3.6 = 18
		// km/h, which replaces the computed value.
		fix(42.507, 5, 5, 0);
		assertEquals(18.0, r.getWaypoints().get(7).getSpeed(), 1e-9);
		service.stopTrack();
		// After stopTrack a further fix adds nothing, and the service is no longer initialized.
		fix(42.508, 5, -1, 0);
		assertEquals(8, r.getWaypoints().size());
		assertFalse(service.isInitialized());
	}

	private static TrackWaypoint point(double lat, long seconds) {
		TrackWaypoint w = new TrackWaypoint();
		w.setLatitude(lat);
		w.setLongitude(1.52);
		// Times are in nanoseconds, so seconds are multiplied by 10^9.
		w.setTime(seconds * 1000000000L);
		return w;
	}

	@Test
	public void checkTrackWayFillsSegmentsAndRejectsTimeGoingBack() {
		TrackRoute r = new TrackRoute();
		r.getWaypoints().add(point(42.500, 0));
		r.getWaypoints().add(point(42.501, 10));
		r.getWaypoints().add(point(42.502, 30));
		// checkTrackWay fills each waypoint from its predecessor. For waypoint 2 that is 111.07 m
		// over 20000 ms, giving 5.55 m/s = 20 km/h, with two earlier speeds in its history and the
		// previous latitude.
		assertTrue(TrackerService.checkTrackWay(r));
		TrackWaypoint w = r.getWaypoints().get(2);
		assertEquals(111.07, w.mDist, 0.05);
		assertEquals(20000, w.mTDiff, 0);
		assertEquals(20.0, w.mLocalSpeed, 0.05);
		assertEquals(2, w.mSpeedHistory.size());
		assertEquals(42.501, w.mLatitudePrev, 0);

		// The new waypoint has the same time as the one before it, so the check fails, as it does
		// for null.
		r.getWaypoints().add(point(42.503, 30));
		assertFalse(TrackerService.checkTrackWay(r));
		assertFalse(TrackerService.checkTrackWay(null));
	}

	@Test
	public void speedColoursGoFromRedThroughYellowToGreenAtTheMeanSpeed() {
		// With a mean of 36, a speed of 5 gives a proportion of 0.5, 20 is capped at 1, and -1 is
		// floored at 0.
		ColoredPolylineTileOverlay.setMeanSpeed(36);
		assertEquals(0.5f, ColoredPolylineTileOverlay.getSpeedProportion(5), 1e-6);
		assertEquals(1f, ColoredPolylineTileOverlay.getSpeedProportion(20), 0);
		assertEquals(0f, ColoredPolylineTileOverlay.getSpeedProportion(-1), 0);
		// null selects the default colour stops. Positions 0, 0.5 and 1 land exactly on the red,
		// yellow and green stops.
		int[] c = ColoredPolylineTileOverlay.getSpeedColors(null);
		assertEquals(Color.rgb(0xff, 0x14, 0x2c), ColoredPolylineTileOverlay.interpolateColor(c, 0));
		assertEquals(Color.rgb(0xff, 0xd7, 0x00), ColoredPolylineTileOverlay.interpolateColor(c, 0.5f));
		assertEquals(Color.rgb(0x00, 0x92, 0x4e), ColoredPolylineTileOverlay.interpolateColor(c, 1));
	}
}
