/*
 * Runs the push path against the local server, started once for the class. A token handed to
 * PushIntentService must appear in the server's "devices" state. A RemoteMessage delivered to
 * PushListenerService must post one notification. Its tap, handed to the running Zentaro as a new
 * intent, must lead to a screen that names the item.
 */
package com.zentaro.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.zentaro.main.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@BeforeClass
	public static void startServer() {
		AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer();
	}

	/** A refreshed token reaches DeviceToken; a message gives a notification that opens its item. */
	@Test
	public void tokenReachesServerAndMessageOpensItsDetail() {
		Activity zentaro = AppHost.launch();
		// Play services hand the refreshed token to the service.
		Robolectric.buildService(PushIntentService.class).create().get().sendRegistrationToServer("token-42");
		// Waits for the registration request to reach the server before its state is read.
		AppHost.settle();
		assertTrue(AppHost.serverState().get("devices").toString(),
				AppHost.serverState().get("devices").toString().contains("deviceToken=token-42"));

		// The "message" value must become the notification's text, checked below.
		RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "opportunity")
				.addData("opportunity_id", "1").addData("message", "Two-for-one fondue tonight").build();
		Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(message);
		// Read with no settle in between, so onMessageReceived must post the notification before
		// it returns.
		List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Two-for-one fondue tonight", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The content intent goes to the already running Zentaro through onNewIntent instead of
		// starting a new instance; follow then starts whatever it launches.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(zentaro, shadowOf(shown.get(0).contentIntent).getSavedIntent());
		Activity top = AppHost.follow(zentaro);
		assertTrue(AppHost.screen(top), AppHost.screen(top).contains("Two-for-one fondue"));
	}
}
