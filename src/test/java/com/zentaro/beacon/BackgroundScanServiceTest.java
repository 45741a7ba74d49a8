/*
 * Checks beacon notifications end to end against the local server, which AppHost starts once for
 * the whole class. The tests call the ranging notifier directly with built beacons, then read
 * Robolectric's posted notifications and the server's "notified" list. The first test follows the
 * notification's tap into the experience pages. The second seeds stored last-seen times to test
 * repeat intervals. The third sets the service's static experienceSet to test a page button that
 * opens an opportunity.
 */
package com.zentaro.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.datamodel.ExperienceSet;
import com.zentaro.main.Zentaro;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.widget.TabbedSequence;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanServiceTest {

	@BeforeClass
	public static void startServer() {
		AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer();
	}

	/** A beacon of the served list gives one notification, which opens its experience. */
	@Test
	public void beaconInRangeNotifiesOnceAndOpensTheExperience() {
		Activity zentaro = AppHost.launch();
		Application app = RuntimeEnvironment.getApplication();
		// Declares Bluetooth LE support on the shadow package manager before the scan service is
		// created, so a check for it sees the feature present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Zentaro binds the scan service; the host creates it, as Android would.
		Robolectric.buildService(BackgroundScanService.class).create();
		AppHost.settle();
		BeaconManager manager = BeaconManager.getInstanceForApplication(app);
		// Takes the first registered notifier and ranged region, so the service must have
		// registered both while it was created and the looper settled.
		RangeNotifier notifier = manager.getRangingNotifiers().iterator().next();
		Region region = manager.getRangedRegions().iterator().next();
		Beacon beacon = new Beacon.Builder().setId1("F7826DA6-4FA2-4E98-8024-BC5B71E0893E").setId2("100").setId3("1")
				.setTxPower(-59).setRssi(-55).build();
		// The list is read once, before ranging; the size checks further down only see new records
		// if the server adds to this same list object.
		List<Object> notified = list(AppHost.serverState().get("notified"));

		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
		AppHost.settle();
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Welcome!", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// One ranging gives two server records for beacon 1, "notified" and "confirmed".
		assertEquals(2, notified.size());
		assertTrue(notified.toString(), notified.toString().contains("event=notified, beacon=1"));
		assertTrue(notified.toString(), notified.toString().contains("event=confirmed, beacon=1"));

		// The same beacon within its repeat interval: nothing more.
		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
		AppHost.settle();
		assertEquals(2, notified.size());

		// The tap reaches the running (singleTop) Zentaro, which opens the experience's pages.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(zentaro, shadowOf(shown.get(0).contentIntent).getSavedIntent());
		Activity sequence = AppHost.follow(zentaro);
		assertTrue(sequence instanceof TabbedSequence);
		// The served experience must give exactly two pages in the pager.
		assertEquals(2, ((ViewPager) sequence.findViewById(R.id.container)).getAdapter().getCount());
		assertTrue(AppHost.screen(sequence), AppHost.screen(sequence).contains("section_label: Welcome!"));
	}

	/** Only listed beacons notify, and a time stored before a restart holds until its interval has passed. */
	@Test
	public void unknownOrRecentlySeenBeaconsGiveNone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The stored key is this prefix, then the lowercase UUID, major and minor joined by
		// dashes; the minor is appended below.
		String key = "experience_last_time_prefix f7826da6-4fa2-4e98-8024-bc5b71e0893e-100-";
		long now = System.currentTimeMillis();
		// Minor 1 repeats after 3600 s, minor 2 after 600 s.
		app.getSharedPreferences("EXPERIENCE_LAST_TIME", 0).edit().putLong(key + "1", now - 1800000).putLong(key + "2", now - 1800000).commit();
		// This test does not call launch, so it binds RoboSpice's service itself.
		AppHost.bindServices();
		Robolectric.buildService(BackgroundScanService.class).create();
		AppHost.settle();
		RangeNotifier notifier = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
		for (String minor : new String[] {"9", "1", "2"}) {
			notifier.didRangeBeaconsInRegion(Collections.singletonList(new Beacon.Builder()
					.setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("100").setId3(minor).setRssi(-55).build()), null);
		}
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Night race", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/** A page whose button goes to an opportunity opens that opportunity on the main screen. */
	@Test
	public void aGoOpportunityPageOpensTheOpportunity() throws Exception {
		Zentaro zentaro = (Zentaro) AppHost.launch();
		// Skips the server list: a one-entry set is parsed from inline JSON, whose id "9" the
		// showDetail call below opens.
		BackgroundScanService.experienceSet = ExperienceSet.parse(new com.fasterxml.jackson.databind.ObjectMapper().readValue(
				"[{\"id\": \"9\", \"uuid\": \"u\", \"major\": \"1\", \"minor\": \"9\", \"experience\": {\"pages\": [{\"title\": [\"Deal\"],"
				+ " \"body\": [\"Race\"], \"buttonText\": [\"See it\"], \"extraAction\": [\"2\"], \"action\": \"goOpportunity\"}]}}]", List.class));
		Zentaro.showDetail(zentaro, "9", Zentaro.DETAIL_TYPE_EXPERIENCE);
		Activity sequence = AppHost.follow(zentaro);
		// The page's action button finishes the sequence with a result; returnResult hands that
		// result to Zentaro, which must then show an OpportunityView.
		AppHost.tap(sequence.findViewById(R.id.section_action));
		AppHost.returnResult(sequence, zentaro);
		assertTrue(zentaro.getSupportFragmentManager().findFragmentById(R.id.category_content_area) instanceof OpportunityView);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return (List<Object>) o;
	}
}
