package com.zentaro.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.provider.FirebaseInitProvider;
import com.zentaro.net.SpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import server.LocalServer;

/**
 * The host's part, as Android would do it: the local server, the activities and services that the
 * app starts, the main looper and the network calls let to settle, and the screen read back.
 * Used by the start command (StartApp) and the tests; nothing here is specific to one feature.
 */
public final class AppHost {

	/** The port that the offline settings in assets name for WebservicesUrl (tools/resources.sh). */
	public static final int PORT = port();

	private static LocalServer server;

	private AppHost() {
	}

	private static int port() {
		try (java.io.InputStream in = AppHost.class.getResourceAsStream("/server.port")) {
			return in == null ? LocalServer.DEFAULT_PORT : Integer.parseInt(new String(in.readAllBytes()).trim());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void startServer() {
		if (server == null) {
			try {
				server = LocalServer.start(PORT);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** What the local server received and keeps (users, devices, notified beacons, ...). */
	public static java.util.Map<String, Object> serverState() {
		return server.state();
	}

	/** Binds RoboSpice's service the way Android would, so that the app's requests run. */
	public static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SpiceService.class);
		ServiceController<SpiceService> controller = Robolectric.buildService(SpiceService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, SpiceService.class), controller.get().onBind(intent));
	}

	/** Creates a service and makes each bindService for it hand over its binder, as Android would. */
	public static <T extends Service> T bindable(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		T service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/** Launches the launcher activity and follows every activity that the app starts. */
	public static Activity launch() {
		// Android creates the manifest's content providers at start; Robolectric leaves it to the host.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zentaro.main.firebaseinitprovider");
		bindServices();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return follow(splash);
	}

	/** Starts each activity that the current one started, until none is left. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity activity) {
		while (true) {
			settle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				return activity;
			}
			if (next.getComponent() == null) {
				System.out.println("Not an activity of the app: " + next);
				continue;
			}
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				activity = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Hands the result of a finished activity to the one that started it for a result, as Android does. */
	public static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		settle();
	}

	/** Starts the next service that the app asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T startService(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		settle();
		return service;
	}

	/** Turns the device: the activity is recreated from its saved state, and the new one is returned once settled. */
	public static Activity rotate(Activity activity) {
		activity.recreate();
		settle();
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (a.getClass() == activity.getClass()) {
				return a;
			}
		}
		throw new AssertionError("No " + activity.getClass().getSimpleName() + " shown after the turn");
	}

	/** Runs the main looper until it has been idle, with no network answer arriving, for a while. */
	public static void settle() {
		long end = System.currentTimeMillis() + 20000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				quietSince = System.currentTimeMillis();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (System.currentTimeMillis() - quietSince > 1500) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Each visible view with an id or a text: "id: text", one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = "#" + Integer.toHexString(view.getId());
			}
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		if (!id.isEmpty() || (text != null && text.length() > 0)) {
			out.append(id.isEmpty() ? view.getClass().getSimpleName() : id)
					.append(": ").append(text == null ? "" : text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), out);
			}
		}
	}

	/** The first shown view whose text is the given one, or null. */
	public static TextView textView(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = textView(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps a view as a person would: the view itself, or the nearest one around it that takes taps. */
	public static void tap(View view) {
		for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			View target = clickable(at);
			if (target != null) {
				target.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("Nothing takes a tap around " + view);
	}

	/** A finger's tap at x, y of the view: it reaches only what takes touches there. */
	public static void touch(View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = clickable(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws the activity's window into a PNG file. */
	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
