package com.zentaro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Item;
import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.ui.ImageLoader;
import com.zentaro.utils.ActionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** A category tree synced for offline use and read back from the local database. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

	@Before
	public void startServer() {
		AppHost.startServer();
	}

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/** The top bar's refresh syncs the tree; offline, a new start shows its categories, lists, details and gallery. */
	@Test
	public void syncStoresTheTreeAndReadsItBackOffline() throws Exception {
		Activity main = AppHost.launch();
		AppHost.tap(main.findViewById(R.id.topbar_refresh));
		assertEquals("Sync Finished", ShadowToast.getTextOfLatestToast());

		AppHost.stopServer();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A new process: the application's start runs again, on the files that the first one left.
		((ZentaroApplication) app).setInitialized(false);
		((ZentaroApplication) app).initApplication();
		Activity offline = AppHost.launch();
		View root = offline.getWindow().getDecorView();
		AppHost.tap(AppHost.textView(root, "Eat & Sleep"));
		AppHost.tap(AppHost.textView(root, "Restaurants"));
		assertEquals("Two-for-one fondue", title(open(offline, "Two-for-one fondue")));
		offline.onBackPressed();
		AppHost.settle();
		AppHost.tap(root.findViewById(R.id.tvTabServices));
		assertEquals("Casa Pepe", title(open(offline, "Casa Pepe")));

		final String gallery = "http://localhost:" + AppHost.PORT + "/img/3366cc.png";
		Bitmap stored = Executors.newSingleThreadExecutor().submit(new Callable<Bitmap>() {
			public Bitmap call() throws Exception {
				return ImageLoader.singletonPicasso(null).load(gallery).memoryPolicy(MemoryPolicy.NO_CACHE)
						.networkPolicy(NetworkPolicy.OFFLINE).get();
			}
		}).get();
		assertNotNull(stored);
	}

	/** A leaf's two lists count as one child: two empty lists don't finish a parent that still waits for another child. */
	@Test
	public void leafReportsOnceAfterBothLists() {
		Activity main = AppHost.launch();
		final int[] finished = {0};
		SynchroNode parent = new SynchroNode(), leaf = new SynchroNode(), other = new SynchroNode();
		parent.category = leaf.category = other.category = new Category();
		parent.finishListener = new ActionListener() {
			public void actionPerformed() {
				finished[0]++;
			}

			public void actionCanceled() {
			}
		};
		parent.addChild(leaf);
		parent.addChild(other);
		ModelSync.syncList(main, new Date(), new Date(), "31", leaf);
		AppHost.settle();
		assertEquals(0, finished[0]);
		other.checkChildren();
		assertEquals(1, finished[0]);
	}

	/** A node whose category can't be fetched still reports, so its parent's sync finishes. */
	@Test
	public void nodeWhoseFetchFailsStillFinishes() {
		Activity main = AppHost.launch();
		AppHost.stopServer();
		final int[] finished = {0};
		SynchroNode parent = new SynchroNode(), child = new SynchroNode();
		parent.category = child.category = new Category();
		child.category.setId("34");
		parent.finishListener = new ActionListener() {
			public void actionPerformed() {
				finished[0]++;
			}

			public void actionCanceled() {
			}
		};
		parent.addChild(child);
		ModelSync.sync(main, new Date(), new Date(), child);
		// RoboSpice retries a refused connection a few times before it reports the failure.
		for (int i = 0; i < 10 && finished[0] == 0; i++) {
			AppHost.settle();
		}
		assertEquals(1, finished[0]);
	}

	private static View open(Activity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.lvElements);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Item && name.equals(((Item) item).getName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppHost.settle();
				return activity.findViewById(R.id.spview_title);
			}
		}
		throw new AssertionError("No " + name + " in the list");
	}

	private static String title(View view) {
		return ((TextView) view).getText().toString();
	}
}
