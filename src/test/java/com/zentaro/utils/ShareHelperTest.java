/*
 * Opens ItemViewActivity for item "1" of a given type, taps the top bar share button and clicks an
 * app in the latest alert dialog's list. It then reads the intent the activity started. Before
 * each test it starts the test server, launches the app and registers three plain-text ACTION_SEND
 * handlers with Robolectric's package manager; after each test it stops the server.
 */
package com.zentaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.zentaro.main.AppHost;
import com.zentaro.main.ItemViewActivity;
import com.zentaro.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing an item offers the mail and social apps and sends its name, link and its kind's text. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
	private ItemViewActivity activity;

	@Before
	public void start() {
		AppHost.startServer();
		AppHost.launch();
		for (String app : new String[] {"com.example.mail", "com.example.notes", "com.example.twitter"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Send";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = app;
			// substring(12) drops the 12 characters of "com.example.", so the labels become mail,
			// notes and twitter.
			info.activityInfo.applicationInfo.nonLocalizedLabel = app.substring(12);
			// The same ACTION_SEND text/plain intent is registered once per app, so all three
			// resolve for a plain-text share.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
	}

	private ListView share(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class).putExtra("id", "1").putExtra("type", type);
		// setup() takes the activity through create, start and resume. Keeping it in the field
		// lets choose read the intents it started, so share must run before choose.
		activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
		AppHost.settle();
		AppHost.tap(activity.findViewById(R.id.topbar_share));
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	@After
	public void stop() {
		AppHost.stopServer();
	}

	@Test
	public void sharingSendsTheNameAndLinkToTheChosenApp() {
		ListView apps = share("service_provider");
		// Three handlers are registered but only two are listed, so the activity filters them.
		// Which one is left out isn't asserted here, only that position 0 is the mail app.
		assertEquals(2, apps.getAdapter().getCount());
		Intent sent = choose(apps, 0);
		assertEquals("com.example.mail.Send", sent.getComponent().getClassName());
		assertEquals("Casa Pepe", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The substring keeps the first line together with its newline, because indexOf('\n') + 1
		// includes it. With no newline, indexOf gives -1, the substring is empty and the assertion
		// fails rather than throwing.
		assertEquals("http://localhost:" + AppHost.PORT + "/html/info\n", text.substring(0, text.indexOf('\n') + 1));
		assertTrue(text.endsWith("\nHave a look at this place:\nMountain cooking: grilled lamb, trout and local cheese."));
	}

	@Test
	public void anOpportunityIsSharedWithItsOwnText() {
		Intent sent = choose(share("opportunity"), 0);
		assertEquals("Two-for-one fondue", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nHave a look at this plan:\nTwo cheese fondues for the price of one, every evening."));
	}

	private Intent choose(ListView apps, int position) {
		// performItemClick needs a view, so one is built from the adapter for that position. The
		// position is also passed as the row id.
		apps.performItemClick(apps.getAdapter().getView(position, null, apps), position, position);
		AppHost.settle();
		// getNextStartedActivity removes and returns the oldest started intent not yet read; the
		// test takes it to be the one the click sent.
		return shadowOf(activity).getNextStartedActivity();
	}
}
