/*
 * Checks the radio, media player, trail map and MapViewer screens against the test server, which
 * is started before and stopped after each test. The radio test gives Robolectric's player the
 * stream's length and collects every player created. It then toggles the play button and takes the
 * activity through stop and start. The trail map test records where tiles are drawn through an
 * overriding canvas, finds pins as child image views tagged with a Map, and taps them to open
 * callouts. The MapViewer test installs a SurfaceView shadow whose holder hands out recording
 * canvases, so each finished frame can be inspected by the names of its bitmaps.
 */
package com.zentaro.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.maps.tiles.TileMapView;
import com.zentaro.main.AppHost;
import com.zentaro.main.ImmersiveActivity;
import com.zentaro.main.R;
import com.zentaro.mapviewer.MapSurface;
import com.zentaro.mapviewer.MapViewer;
import com.zentaro.ui.TrailMapCallout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The radio, the media player, the trail map and MapViewer. */
@RunWith(RobolectricTestRunner.class)
public class RadioAndTrailMapTest {
	/**
	 * Address of the local test server; expected URLs are built from it so they match exactly what
	 * the app was served.
	 */
	private static final String BASE = "http://localhost:" + AppHost.PORT;

	@Before
	public void start() {
		AppHost.startServer();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	@Test
	public void radioPlaysTheServedStreamAndItsButtonStopsAndRestartsIt() {
		// the host's part: Robolectric's player needs to be told what the stream's address holds
		String url = BASE + "/audio/radio.wav?s=30";
		// Without this info, Robolectric's player knows nothing about the address. 30000 ms
		// matches s=30 in the URL, and 0 is the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(30000, 0));
		final List<MediaPlayer> players = new ArrayList<>();
		// Each player created from here on is appended, so the last entry is the newest one; the
		// radio's player is read after the tap that creates it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity activity = Screens.services();
		Screens.tap(activity, "Radio");
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		View button = activity.findViewById(R.id.bPlayStop);
		Screens.tap(button);
		// Pausing shows the play icon. The state and the background's source drawable are joined
		// into one string, so a failure shows both values.
		assertEquals(ShadowMediaPlayer.State.PAUSED + " " + R.drawable.play_media, shadowOf(player).getState() + " " + shadowOf(button.getBackground()).getCreatedFromResId());
		Screens.tap(button);
		assertEquals(true + " " + R.drawable.pause_media, player.isPlaying() + " " + shadowOf(button.getBackground()).getCreatedFromResId());
		// the app goes to the background and comes back: one stream plays, the old one is released
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// After stop and start, the first player must be released (END) while the newest player in
		// the list is playing.
		host.callActivityOnStop(activity);
		host.callActivityOnStart(activity);
		AppHost.settle();
		assertEquals(ShadowMediaPlayer.State.END + " " + true, shadowOf(player).getState() + " " + players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void mediaPlayerOpensItsUrl() {
		// setup() takes the activity through create, start and resume, and commitNow adds the
		// fragment synchronously, so its WebView exists before the check.
		ImmersiveActivity host = Robolectric.buildActivity(ImmersiveActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MediaPlayerFragment.newInstance(BASE + "/html/video")).commitNow();
		assertEquals(BASE + "/html/video", shadowOf((WebView) host.findViewById(R.id.widget_webview)).getLastLoadedUrl());
	}

	@Test
	public void trailMapShowsItsTilesAndPinsAndATappedPinsCallout() {
		Activity activity = Screens.services();
		Screens.tap(activity, "Trail map");
		TileMapView map = Screens.all(activity, TileMapView.class).get(0);
		// every visible part of the map is covered by tiles drawn from the assets the code names
		final Rect covered = new Rect();
		final List<Rect> tiles = new ArrayList<>();
		// This Canvas over an off-screen bitmap catches each drawBitmap(Bitmap, Rect, Rect, Paint)
		// call and keeps its destination rect and the union of all of them; other draw calls go to
		// the bitmap as usual.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				tiles.add(new Rect(dst));
				covered.union(dst);
			}
		});
		// The check needs more than one tile, and the union must cover the visible window, which
		// starts at the map's scroll offset rather than at 0,0.
		assertTrue(tiles.size() > 1 && covered.contains(map.getScrollX(), map.getScrollY(), map.getScrollX() + map.getWidth(), map.getScrollY() + map.getHeight()));
		List<ImageView> pins = markers(map);
		assertEquals(2, pins.size());
		for (ImageView pin : pins) assertEquals("general pin 32x48", "general pin " + pin.getDrawable().getIntrinsicWidth() + "x" + pin.getDrawable().getIntrinsicHeight());
		ImageView pin = pins.get(0);
		// Touch coordinates are relative to the view, so the pin's centre in content coordinates
		// is shifted back by the scroll offset.
		AppHost.touch(map, pin.getLeft() + pin.getWidth() / 2 - map.getScrollX(), pin.getTop() + pin.getHeight() / 2 - map.getScrollY());
		TrailMapCallout callout = Screens.all(map, TrailMapCallout.class, new ArrayList<TrailMapCallout>()).get(0);
		assertTrue(Screens.text(callout, "Telecabina Nord") != null);
		assertTrue("the nub points from the bubble down to the pin", callout.getHeight() > callout.getChildAt(0).getHeight());
		Screens.tap(activity.findViewById(R.id.fab));
		// Picks the second item of the filter dialog, after which only the restaurants' pin is
		// expected.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.settle();
		pins = markers(map);
		// When there is not exactly one pin, the compared value is the actual pin list, so the
		// failure message shows what was found.
		assertEquals("Restaurants' pin 24x24", pins.size() == 1 ? "Restaurants' pin " + pins.get(0).getDrawable().getIntrinsicWidth() + "x" + pins.get(0).getDrawable().getIntrinsicHeight() : "" + pins);
		// after the filter has changed, one tap on a pin still gives one callout
		int callouts = Screens.all(map, TrailMapCallout.class, new ArrayList<TrailMapCallout>()).size();
		pin = pins.get(0);
		AppHost.touch(map, pin.getLeft() + pin.getWidth() / 2 - map.getScrollX(), pin.getTop() + pin.getHeight() / 2 - map.getScrollY());
		assertEquals(callouts + 1, Screens.all(map, TrailMapCallout.class, new ArrayList<TrailMapCallout>()).size());
	}

	/**
	 * Pins are the map's direct children whose tag is a Map; each of those children is cast to
	 * ImageView.
	 */
	private static List<ImageView> markers(ViewGroup map) {
		List<ImageView> out = new ArrayList<>();
		for (int i = 0; i < map.getChildCount(); i++) if (map.getChildAt(i).getTag() instanceof Map) out.add((ImageView) map.getChildAt(i));
		return out;
	}

	// MapViewer's map, hosted in an activity, draws its tiles and menu icons; a tap on a menu icon asks the server for that type and draws its pins.
	@Test
	@Config(shadows = Surface.class)
	public void mapViewerDrawsTilesIconsAndATappedTypesPins() {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: what is not an image decodes to no bitmap
		ImmersiveActivity host = Robolectric.buildActivity(ImmersiveActivity.class).setup().get();
		// MapViewer builds the view for this host; the view has a size and is shown only once it
		// is set as content and laid out.
		View view = new MapViewer().getView(host, null);
		host.setContentView(view);
		AppHost.settle();
		assertTrue(view instanceof MapSurface && view.isShown());
		// The shadow class named in @Config replaces the view's holder with Frames, which keeps
		// what each frame draws.
		Surface.Frames surface = ((Surface) Shadow.extract(view)).frames;
		for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceCreated(surface); // as Android does once the window shows
		try {
			AppHost.settle();
			RectF covered = new RectF();
			// Only bitmaps with no resource id count as tiles, and together their rects must cover
			// the whole view.
			for (Surface.Drawn d : surface.last) if (d.name.equals("tile")) covered.union(d.at);
			assertTrue(covered.contains(0, 0, view.getWidth(), view.getHeight()));
			// No stroked rectangle was drawn, so no outline appears.
			assertEquals("[]", surface.named("outline").toString());
			// Each menu icon is looked up by its resource entry name, the same name Recorder gives
			// it.
			for (int icon : MapSurface.menuIcons) assertFalse(surface.named(host.getResources().getResourceEntryName(icon)).isEmpty());
			RectF expand = surface.named("trail_map_icon_expand_over").get(0);
			// The expand icon is tapped first. The trails icon's rect is read afterwards, from the
			// frame drawn after that tap.
			AppHost.touch(view, expand.centerX(), expand.centerY());
			RectF trails = surface.named("trail_map_icon_pistas").get(0);
			AppHost.touch(view, trails.centerX(), trails.centerY());
			// the server's one trail (type 1), open, at 4 times its point (200, 300)
			assertEquals("[RectF(800.0, 1200.0, 824.0, 1232.0)]", surface.named("trail_map_pin_pistas_green").toString());
			// The prefix matches every pin name, so exactly one pin of any kind is drawn.
			assertEquals(1, surface.named("trail_map_pin_").size());
		} finally {
			// The surfaceDestroyed callbacks run even when an assertion above fails.
			for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceDestroyed(surface);
		}
	}

	/** The host's part of a SurfaceView: Android gives its surface a canvas for each frame; here that canvas keeps what is drawn on it. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view; the test reaches it through Shadow.extract.
		 */
		final Frames frames = new Frames();

		@Implementation
		protected SurfaceHolder getHolder() {
			return frames;
		}

		/** A drawn bitmap ("tile", or its drawable's name) or a tile's "outline", and where. */
		static class Drawn {
			final String name;
			final RectF at;

			Drawn(String name, RectF at) {
				this.name = name;
				this.at = at;
			}
		}

		/**
		 * lockCanvas hands out a Recorder over one bitmap sized to the view, and
		 * unlockCanvasAndPost publishes that Recorder's list as last. last is volatile so that a
		 * list posted from a drawing thread is seen by the test thread.
		 */
		class Frames extends FakeSurfaceHolder {
			volatile List<Drawn> last = new ArrayList<>();
			private Bitmap pixels;

			/** Where the last full frame drew the bitmaps whose names start so. */
			List<RectF> named(String prefix) {
				List<RectF> out = new ArrayList<>();
				for (Drawn d : last) if (d.name.startsWith(prefix)) out.add(d.at);
				return out;
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				try {
					// Each frame waits 10 ms. On interrupt, null is returned, which is what
					// lockCanvas gives when no surface can be drawn on.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return null;
				}
				// Created on the first frame, after layout has given the view its size; later
				// frames reuse it.
				if (pixels == null) pixels = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
				return new Recorder(pixels);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// The whole frame's list replaces the previous one at once, so named only ever
				// reads a finished frame.
				last = ((Recorder) canvas).drawn;
			}
		}

		static class Recorder extends Canvas {
			final List<Drawn> drawn = new ArrayList<>();

			Recorder(Bitmap pixels) {
				super(pixels);
			}

			@Override
			public void drawBitmap(Bitmap b, Matrix m, Paint p) {
				// The bitmap's own bounds are mapped through the matrix; for example, a 24x32 pin
				// translated to (800, 1200) gives RectF(800, 1200, 824, 1232).
				RectF r = new RectF(0, 0, b.getWidth(), b.getHeight());
				m.mapRect(r);
				add(b, r);
			}

			@Override
			public void drawBitmap(Bitmap b, float x, float y, Paint p) {
				add(b, new RectF(x, y, x + b.getWidth(), y + b.getHeight()));
			}

			@Override
			public void drawRect(float l, float t, float r, float b, Paint p) {
				// Only stroked rectangles are recorded, as outlines. Super is not called, so no
				// rectangle reaches the bitmap.
				if (p.getStyle() == Paint.Style.STROKE) drawn.add(new Drawn("outline", new RectF(l, t, r, b)));
			}

			private void add(Bitmap b, RectF r) {
				// A bitmap made from a resource carries that resource's id. Any other bitmap gives
				// 0 or less and is recorded as a tile.
				int res = shadowOf(b).getCreatedFromResId();
				drawn.add(new Drawn(res <= 0 ? "tile" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res), r));
			}
		}
	}
}
