package com.zentaro.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs F7 and F8: the radio, the media player, the trail map and MapViewer. */
@RunWith(RobolectricTestRunner.class)
public class RadioAndTrailMapTest {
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
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(30000, 0));
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity activity = Screens.services();
		Screens.tap(activity, "Radio");
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		View button = activity.findViewById(R.id.bPlayStop);
		Screens.tap(button);
		assertEquals(ShadowMediaPlayer.State.PAUSED + " " + R.drawable.play_media, shadowOf(player).getState() + " " + shadowOf(button.getBackground()).getCreatedFromResId());
		Screens.tap(button);
		assertEquals(true + " " + R.drawable.pause_media, player.isPlaying() + " " + shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void mediaPlayerOpensItsUrl() {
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
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				tiles.add(new Rect(dst));
				covered.union(dst);
			}
		});
		assertTrue(tiles.size() > 1 && covered.contains(map.getScrollX(), map.getScrollY(), map.getScrollX() + map.getWidth(), map.getScrollY() + map.getHeight()));
		List<ImageView> pins = markers(map);
		assertEquals(2, pins.size());
		for (ImageView pin : pins) assertEquals("general pin 32x48", "general pin " + pin.getDrawable().getIntrinsicWidth() + "x" + pin.getDrawable().getIntrinsicHeight());
		ImageView pin = pins.get(0);
		int x = pin.getLeft() + pin.getWidth() / 2 - map.getScrollX(), y = pin.getTop() + pin.getHeight() / 2 - map.getScrollY();
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.settle();
		TrailMapCallout callout = Screens.all(map, TrailMapCallout.class, new ArrayList<TrailMapCallout>()).get(0);
		assertTrue(Screens.text(callout, "Telecabina Nord") != null);
		Screens.tap(activity.findViewById(R.id.fab));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.settle();
		pins = markers(map);
		assertEquals("Restaurants' pin 24x24", pins.size() == 1 ? "Restaurants' pin " + pins.get(0).getDrawable().getIntrinsicWidth() + "x" + pins.get(0).getDrawable().getIntrinsicHeight() : "" + pins);
	}

	private static List<ImageView> markers(ViewGroup map) {
		List<ImageView> out = new ArrayList<>();
		for (int i = 0; i < map.getChildCount(); i++) if (map.getChildAt(i).getTag() instanceof Map) out.add((ImageView) map.getChildAt(i));
		return out;
	}

	@Test
	public void mapViewerShowsTheMapSurface() {
		ImmersiveActivity host = Robolectric.buildActivity(ImmersiveActivity.class).setup().get();
		View view = new MapViewer().getView(host, null);
		host.setContentView(view);
		AppHost.settle();
		assertTrue(view instanceof MapSurface && view.isShown());
	}
}
