package com.zentaro.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentaro.main.AppHost;

import java.util.ArrayList;
import java.util.List;

/** Finds views on the screen and taps them as a user would. */
final class Screens {
	private Screens() {
	}

	/** Starts the app and opens the Services folder, where one category per widget type sits. */
	static Activity services() {
		Activity activity = AppHost.launch();
		tap(activity, "Services");
		return activity;
	}

	static View text(View root, String text) {
		return AppHost.textView(root, text);
	}

	/** The views of a type under root, in drawing order. */
	static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
		return out;
	}

	static <T extends View> List<T> all(Activity activity, Class<T> type) {
		return all(activity.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/** Taps the text, or the nearest tappable view of its tile, and lets the app settle. */
	static void tap(Activity activity, String text) {
		View v = AppHost.textView(activity.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("No " + text + " on\n" + AppHost.screen(activity));
		AppHost.tap(v);
	}

	static void tap(View view) {
		view.performClick();
		AppHost.settle();
	}

	static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
