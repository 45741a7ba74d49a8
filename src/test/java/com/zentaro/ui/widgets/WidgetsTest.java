/*
 * Opens each widget category from the app's Services folder against the test server, which is
 * started before and stopped after every test. Each test checks what its screen shows from the
 * served data: the news list and one item, the weather and snow figures, the webcams, and a web
 * page that loads again after rotation. Others cover the emergency call with the phone permission
 * granted or refused, and the full-screen activity with a known and an unknown widget type.
 */
package com.zentaro.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.main.AppHost;
import com.zentaro.main.ImmersiveActivity;
import com.zentaro.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Each widget category of the served data opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Address of the local test server; expected URLs are built from it so they match what the app
	 * loads.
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
	public void rssListsTheFeedsTitlesInOrderAndOpensAnItem() {
		Activity activity = Screens.services();
		Screens.tap(activity, "News");
		List<String> titles = new ArrayList<>();
		// Texts are collected in drawing order, so the joined list checks the feed's order as well
		// as its titles.
		for (TextView t : Screens.all(activity.findViewById(R.id.rss_content), TextView.class, new ArrayList<TextView>())) titles.add(t.getText().toString());
		assertEquals("[Season opens on Saturday, New night slope, Jazz festival programme]", titles.toString());
		Screens.tap(activity, "New night slope");
		ShadowWebView item = shadowOf((WebView) activity.findViewById(R.id.rss_content));
		// The item's body is loaded as data with a base URL and ends in a link to its full page on
		// the server. startsWith leaves room for whatever follows that link.
		assertTrue(item.getLastLoadDataWithBaseURL().data.startsWith("Floodlit slope open until 21:00.<br/><a href='" + BASE + "/html/news2'>More... </a>"));
		assertNotNull(((ImageView) activity.findViewById(R.id.enclosure_image)).getDrawable());
	}

	@Test
	public void weatherShowsTodayAndTheNextTwoDays() {
		Activity activity = Screens.services();
		Screens.tap(activity, "Weather");
		// Figures are joined with spaces and compared in one assertion, so a failure shows all of
		// them.
		assertEquals("4.0 ºC -6.0 ºC 12.5 NW", Screens.shown(activity, R.id.tmp_max) + " " + Screens.shown(activity, R.id.tmp_min) + " "
				+ Screens.shown(activity, R.id.wind) + " " + Screens.shown(activity, R.id.windBearing));
		assertEquals("2.0 ºC -7.0 ºC", Screens.shown(activity, R.id.TomorrowMaxTempText) + " " + Screens.shown(activity, R.id.TomorrowMinTempText));
		assertEquals("-1.0 ºC -9.0 ºC", Screens.shown(activity, R.id.AfterTomorrowMaxTempText) + " " + Screens.shown(activity, R.id.AfterTomorrowMinTempText));
	}

	@Test
	public void snowConditionsShowTheServedFiguresPerAltitude() {
		Activity activity = Screens.services();
		Screens.tap(activity, "Snow");
		assertEquals("10 60 42/55 18/22 Chains advised", Screens.shown(activity, R.id.NewSnowView) + " " + Screens.shown(activity, R.id.TotalSnowView) + " "
				+ Screens.shown(activity, R.id.snow_slopes) + " " + Screens.shown(activity, R.id.snow_lifts) + " " + Screens.shown(activity, R.id.TrafficView));
		// The mountain button switches the snow figures to a second set, checked below.
		Screens.tap(activity.findViewById(R.id.MountainButton));
		assertEquals("40 120", Screens.shown(activity, R.id.NewSnowView) + " " + Screens.shown(activity, R.id.TotalSnowView));
	}

	@Test
	public void webcamsShowTheirNamesAndImages() {
		Activity activity = Screens.services();
		Screens.tap(activity, "Webcams");
		assertEquals("Main square", Screens.shown(activity, R.id.webcam_name));
		assertNotNull(((ImageView) activity.findViewById(R.id.webcam_image)).getDrawable());
	}

	@Test
	public void aWebPageCategoryLoadsItsPage() {
		Activity activity = Screens.services();
		Screens.tap(activity, "Info");
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.widget_webview)).getLastLoadedUrl().startsWith(BASE + "/html/info"));
		WebView page = activity.findViewById(R.id.widget_webview);
		// the page's plain-HTTP parts are not loaded into it
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
		// turned, the screen loads the same page again
		String url = shadowOf(page).getLastLoadedUrl();
		// rotate returns the recreated activity, so views must be looked up in it and not in the
		// old one.
		activity = AppHost.rotate(activity);
		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.widget_webview)).getLastLoadedUrl());
		assertEquals("Info", Screens.shown(activity, R.id.topbar_title));
	}

	@Test
	public void emergencyAsksForThePermissionThenDialsTheNumber() {
		// the location request of the start answered, as a device's dialog is before the next request
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity activity = Screens.services();
		Screens.tap(activity, "Emergency");
		Screens.tap(activity.findViewById(R.id.EmergencyButton));
		// The button's first effect is a request for CALL_PHONE. Robolectric shows no permission
		// dialog, so the grant and the answer are given by hand.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The request code is taken from the last request, so the activity receives the answer as
		// a reply to its own request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A confirm dialog shows the number first, and only its positive button starts the
		// ACTION_CALL intent.
		assertEquals("112", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:112", call.getAction() + " " + call.getData());
	}

	@Test
	public void refusingThePhonePermissionSaysWhyItIsNeeded() {
		Activity activity = Screens.services();
		Screens.tap(activity, "Emergency");
		Screens.tap(activity.findViewById(R.id.EmergencyButton));
		// A denied answer brings up an explanation dialog instead of a call.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Calls need the phone permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void immersiveActivityShowsAWidgetFullScreenAndUnknownTypesAreWorkInProgress() {
		AppHost.launch(); // the app's texts, as when a widget opens full screen from it
		Intent intent = new Intent().putExtra(ImmersiveActivity.EXTRA_WIDGET_WHICH, "webview").putExtra(ImmersiveActivity.EXTRA_WIDGET_PARAMS, BASE + "/html/info");
		Activity activity = Robolectric.buildActivity(ImmersiveActivity.class, intent).setup().get();
		AppHost.settle();
		ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.widget_webview));
		assertEquals(BASE + "/html/info", page.getLastLoadedUrl());
		// a page's file input: only Zentaro takes the chosen file back, so none is offered here
		assertEquals(false, page.getWebChromeClient().onShowFileChooser(null, null, null));
		// The same intent with an unrecognised widget type: the activity shows the placeholder
		// text instead.
		intent.putExtra(ImmersiveActivity.EXTRA_WIDGET_WHICH, "hologram");
		activity = Robolectric.buildActivity(ImmersiveActivity.class, intent).setup().get();
		AppHost.settle();
		assertEquals("Coming soon", Screens.shown(activity, R.id.CurrentPosition));
	}
}
