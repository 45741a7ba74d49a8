/*
 * Builds MonitoringActivity after AppHost.bindServices and checks that AppHost.screen's dump of it
 * ends with a TextView reading Zentaro.
 */
package com.zentaro.main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitoringActivityTest {

	/** MonitoringActivity shows its layout, the app's title. */
	@Test
	public void showsItsLayout() {
		AppHost.bindServices();
		MonitoringActivity activity = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
		// The dump is also the assertion message, so a failure prints the whole screen.
		assertTrue(AppHost.screen(activity), AppHost.screen(activity).endsWith("\nTextView: Zentaro\n"));
	}
}
