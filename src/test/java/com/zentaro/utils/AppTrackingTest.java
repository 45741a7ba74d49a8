/*
 * Drives the launched activity through pause and resume under Robolectric, then checks two things:
 * the device status that the local test server records, and the event names held by the session's
 * Mixpanel object. The server is started once before the class and stopped once after it, so the
 * test reads the server state that the launch, pause and resume built up.
 */
package com.zentaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zentaro.main.AppHost;
import com.zentaro.main.SpSession;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTrackingTest {

	@BeforeClass
	public static void startServer() {
		AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer();
	}

	/** Background and back send DeviceStatus standby and online; Mixpanel holds the tracked events. */
	@Test
	public void backgroundAndBackReportStatusAndTrackEvents() throws Exception {
		Activity zentaro = AppHost.launch();
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(zentaro);
		AppHost.settle();
		assertEquals("standby", device().get("status"));
		host.callActivityOnResume(zentaro);
		AppHost.settle();
		assertEquals("online", device().get("status"));

		List<String> events = new ArrayList<>();
		for (JSONObject e : SpSession.singleton().getMixpanel().getEvents()) {
			events.add(e.getString("event"));
		}
		// containsAll ignores order and duplicates, so the next line is what checks that resuming
		// produced the last event. Passing the list as the failure message shows every event name
		// when an expected one is missing.
		assertTrue(events.toString(), events.containsAll(List.of("App startup", "App online", "App offline")));
		assertEquals("App online", events.get(events.size() - 1));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> device() {
		// Takes the first value of the server's devices map, so the test relies on exactly one
		// device being registered. An empty map makes next() throw NoSuchElementException, and
		// with several devices the result depends on the map's iteration order.
		Map<String, Object> devices = (Map<String, Object>) AppHost.serverState().get("devices");
		return (Map<String, Object>) devices.values().iterator().next();
	}
}
