package com.zentaro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zentaro.datamodel.MenuItem;
import com.zentaro.ui.ToolBar;
import com.zentaro.ui.fragments.LeftMenuFragment;
import com.zentaro.ui.fragments.PlannerFragment;
import com.zentaro.ui.widgets.WeatherFragment;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.utils.LanguageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The start, the left menu, Explore and Discover. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void startServer() {
		AppHost.startServer();
	}

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The main screen shows the server's categories, and again from the local database offline. */
	@Test
	public void startShowsTheServersCategoriesAndKeepsThemOffline() {
		Activity main = AppHost.launch();
		assertTrue(main instanceof Zentaro);
		for (String name : new String[] {"Eat & Sleep", "What's on", "Services"}) {
			assertNotNull(name, AppHost.textView(root(main), name));
		}
		assertEquals("Vall Blanca", SpSession.singleton().getDestination().getName());
		// the top bar's placeholders, and a tile's own image (not the 32 px blank of the category defaults)
		for (int id : new int[] {R.id.topbar_logo, R.id.topbar_data, R.id.topbar_refresh}) {
			assertNotNull(((ImageView) main.findViewById(id)).getDrawable());
		}
		assertTrue(((BitmapDrawable) ((ImageView) main.findViewById(R.id.ivCategory)).getDrawable()).getBitmap().getWidth() > 32);

		AppHost.stopServer();
		Activity offline = AppHost.launch();
		for (String name : new String[] {"Eat & Sleep", "What's on", "Services"}) {
			assertNotNull(name, AppHost.textView(root(offline), name));
		}
	}

	/** Each entry of the offline menu opens its screen; the language dialog lists the names. */
	@Test
	public void leftMenuEntriesOpenTheirScreens() throws Exception {
		Zentaro main = (Zentaro) AppHost.launch();
		ListView menu = main.getLeftMenu().getListView();

		choose(menu, "planner");
		assertTrue(shownFragment(main) instanceof PlannerFragment);

		choose(menu, "web");
		assertTrue(shownFragment(main) instanceof WebViewFragment);
		String terms = shadowOf((WebView) main.findViewById(R.id.widget_webview)).getLastLoadedUrl();
		try (java.io.InputStream page = new java.net.URL(terms).openStream()) {
			assertTrue(terms, new String(page.readAllBytes(), "UTF-8").contains("<h1>Terms of service</h1>"));
		}

		choose(menu, "explore");
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

		choose(menu, "language");
		AlertDialog languages = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(languages.isShowing());
		assertEquals(2, languages.getListView().getAdapter().getCount());
		assertEquals("English", languages.getListView().getAdapter().getItem(0));
		assertEquals("Español", languages.getListView().getAdapter().getItem(1));
		languages.dismiss();

		choose(menu, "signin");
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(ZentaroLogin.class.getName(), login.getComponent().getClassName());
	}

	/** A category opens its sub-categories, and a widget category the screen of its type. */
	@Test
	public void categoryOpensSubCategoriesOrItsWidget() {
		Activity main = AppHost.launch();
		AppHost.tap(AppHost.textView(root(main), "Eat & Sleep"));
		assertNotNull(AppHost.textView(root(main), "Restaurants"));
		assertNotNull(AppHost.textView(root(main), "Hotels"));
		assertNull(AppHost.textView(root(main), "What's on"));

		main.onBackPressed();
		AppHost.settle();
		AppHost.tap(AppHost.textView(root(main), "Services"));
		AppHost.tap(AppHost.textView(root(main), "Weather"));
		assertTrue(shownFragment((Zentaro) main) instanceof WeatherFragment);
	}

	/** A private category asks a signed-out user to sign in; entering as a guest opens the menu. */
	@Test
	public void privateCategoryAsksForSignInAndAGuestGetsTheMenu() {
		Zentaro main = (Zentaro) AppHost.launch();
		BrowseHelp.open(main, "Services", "Profile");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = AppHost.follow(main);
		assertTrue(login instanceof ZentaroLogin);

		AppHost.tap(login.findViewById(R.id.rlLOTour));
		assertTrue(login.isFinishing());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		AppHost.returnResult(login, main);
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}

	/** A menu row that the list reuses for another entry shows that entry's icon, not the first one's. */
	@Test
	public void aReusedMenuRowShowsItsOwnEntrysIcon() {
		Zentaro main = (Zentaro) AppHost.launch();
		ListView menu = main.getLeftMenu().getListView();
		ListAdapter adapter = menu.getAdapter();
		int explore = position(adapter, "explore"), planner = position(adapter, "planner");
		// Icons of two sizes for the two entries, registered as a menu that names its icons does.
		String img = "http://localhost:" + AppHost.PORT + "/img/";
		ResourceHelper.singleton().putResourcePath(((MenuItem) adapter.getItem(explore)).getResourceId(), img + "cc9933.png?w=16&h=16");
		ResourceHelper.singleton().putResourcePath(((MenuItem) adapter.getItem(planner)).getResourceId(), img + "339966.png?w=24&h=24");

		View row = adapter.getView(explore, null, menu);
		AppHost.settle();
		assertEquals(16, iconWidth(row));
		row = adapter.getView(planner, row, menu); // the row handed back, as the list does when it scrolls
		AppHost.settle();
		assertEquals(24, iconWidth(row));
	}

	/** A main screen that was left and destroyed keeps no toolbar or language listener once the app starts again. */
	@Test
	public void aClosedMainScreenLeavesNoListenersBehind() throws Exception {
		Activity main = AppHost.launch();
		ToolBar toolbar = ((ZentaroApplication) main.getApplication()).getToolbar();
		int toolbarListeners = toolbar.getListeners().length, languageListeners = languageListeners().size();

		main.onBackPressed();
		main.onBackPressed(); // the second press at the root closes the app
		assertTrue(main.isFinishing());
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(main);
		host.callActivityOnStop(main);
		host.callActivityOnDestroy(main);
		AppHost.settle();

		AppHost.launch();
		assertEquals(toolbarListeners, toolbar.getListeners().length);
		assertEquals(languageListeners, languageListeners().size());
	}

	private static void choose(ListView menu, String key) {
		ListAdapter adapter = menu.getAdapter();
		int i = position(adapter, key);
		menu.performItemClick(adapter.getView(i, null, menu), i, adapter.getItemId(i));
		AppHost.settle();
	}

	private static int position(ListAdapter adapter, String key) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof MenuItem && key.equals(((MenuItem) item).getKey())) {
				return i;
			}
		}
		throw new AssertionError("No menu entry " + key);
	}

	private static int iconWidth(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.Image)).getDrawable()).getBitmap().getWidth();
	}

	private static List<?> languageListeners() throws Exception {
		java.lang.reflect.Field listeners = LanguageUtils.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		return (List<?>) listeners.get(null);
	}

	private static Fragment shownFragment(Zentaro main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.category_content_area);
	}
}
