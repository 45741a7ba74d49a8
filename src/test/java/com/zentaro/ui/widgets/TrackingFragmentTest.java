/*
 * Records a track from simulated GPS fixes, checks the prompt shown when the GPS is off, and
 * checks that a track with no fix is not saved. Its static helpers find views, tap category tiles,
 * read the shown fragment and feed fixes, and TrackViewFragmentTest uses them too. Before each
 * test, fine location is granted and the GPS provider enabled; the server runs once for the class.
 * openTracking goes through Services and My tracks and taps the fab, and a second fab tap brings
 * up the outcome dialog.
 */
package com.zentaro.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.tracking.TrackRoute;
import com.zentaro.tracking.TrackerService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackingFragmentTest {
	/**
	 * Set again before each test from the current application, and passed to fix to simulate
	 * locations.
	 */
	LocationManager lm;

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Before
	public void gps() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Depth-first search for the first shown TextView whose text equals text. contentEquals
	 * compares the CharSequence as it is, and the method returns null when nothing matches.
	 */
	public static View find(View v, String text) {
		if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Taps the category tile named name, scrolling the grids until it shows. */
	public static void tapTile(Activity a, String name) {
		View root = a.getWindow().getDecorView();
		View t = find(root, name);
		// Up to 30 scroll steps; each moves every shown ListView one row past its last visible
		// row, then the search runs again.
		for (int i = 0; t == null && i < 30; i++) {
			scroll(root);
			t = find(root, name);
		}
		assertNotNull(name, t);
		while (((View) t.getParent()).findViewById(R.id.ivCategory) == null) t = (View) t.getParent();
		((View) t.getParent()).findViewById(R.id.ivCategory).performClick();
		AppHost.settle();
	}

	private static void scroll(View v) {
		if (v instanceof ListView && v.isShown()) {
			ListView l = (ListView) v;
			l.setSelection(l.getLastVisiblePosition() + 1);
			// Measuring and laying the list out at its current size makes the rows for the new
			// selection exist before the next search.
			l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
			l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
		}
	}

	public static Fragment current(Activity a) {
		// Returns the fragment in the category content area, or null when none is there.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.category_content_area);
	}

	/** A GPS fix at lat (longitude 1.52) given to the location manager, then the clock runs on by seconds. */
	public static void fix(LocationManager lm, double lat, double alt, int seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(1.52);
		l.setAltitude(alt);
		l.setAccuracy(5);
		// Both times are stamped from now. The idle that follows moves the simulated clock on by
		// seconds, so the next fix is that much later.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private View openTracking(Activity main) {
		tapTile(main, "Services");
		tapTile(main, "My tracks");
		Fragment f = current(main);
		assertTrue(String.valueOf(f), f instanceof TrackingFragment);
		View v = f.getView();
		// The fab starts recording, and idling the main looper runs the work that tap posted.
		v.findViewById(R.id.fab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	@Test
	public void recordsATrack() throws Exception {
		AppHost.bindable(TrackerService.class);
		Activity main = AppHost.launch();
		View v = openTracking(main);
		// 111 m a segment: 10 s, 10 s, then 20 s.
		fix(lm, 42.500, 1000, 10);
		fix(lm, 42.501, 1010, 10);
		fix(lm, 42.502, 1025, 20);
		fix(lm, 42.503, 1030, 0);
		// Three segments of about 111 m give 333 m, shown as 0.33. The fastest, 111 m in 10 s, is
		// 40 km/h, and 333 m over 40 s is 30 km/h.
		assertEquals("0.33", text(v, R.id.distance));
		assertEquals("40.0 km/h", text(v, R.id.top_speed));
		assertEquals("30.0 Km/h", text(v, R.id.avg_speed));
		// The altitude is the last fix's, 1030, shown with a grouping separator.
		assertEquals("1,030.0 m", text(v, R.id.tvAltitude));
		// The chronometer counts from the service's start: 40 s.
		assertEquals(40, (SystemClock.elapsedRealtime() - ((Chronometer) v.findViewById(R.id.time)).getBase()) / 1000);

		v.findViewById(R.id.fab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText in the dialog takes the track's name, which becomes the start of the
		// file name.
		find(d.getWindow().getDecorView(), EditText.class).setText("Morning");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File[] files = main.getExternalFilesDir(null).listFiles();
		assertEquals(1, files.length);
		// The file name is the given name, an underscore, digits and the .json suffix.
		assertTrue(files[0].getName(), files[0].getName().matches("Morning_\\d+\\.json"));
		TrackRoute saved = TrackingFragment.loadTrack(files[0]);
		assertEquals(4, saved.getWaypoints().size());
		// The saved total time matches the 40 s the chronometer counted.
		assertEquals("00:00:40", saved.getFormatTotalTime());
	}

	@Test
	public void withTheGpsOffATrackAsksToTurnItOn() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppHost.bindable(TrackerService.class);
		openTracking(AppHost.launch());
		assertEquals("Turn on the GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aTrackWithNoPointIsNotSaved() {
		AppHost.bindable(TrackerService.class);
		Activity main = AppHost.launch();
		View v = openTracking(main);
		// Stopping right away, before any fix, brings up the not-saved message.
		v.findViewById(R.id.fab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "The track is not saved"));
		File[] files = main.getExternalFilesDir(null).listFiles();
		// listFiles gives null when the path is not a directory, so either null or an empty array
		// means nothing was saved.
		assertTrue(files == null || files.length == 0);
	}

	/**
	 * Returns the first view of the type in depth-first order, the root included. Unlike the text
	 * search, it does not require the view to be shown.
	 */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		}
		return null;
	}
}
