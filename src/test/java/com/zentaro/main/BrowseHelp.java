package com.zentaro.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.Item;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Finds and taps views by their text, as a user would (tests of browsing and search). */
public final class BrowseHelp {
	private BrowseHelp() {
	}

	/** Opens the categories (or other views) with these names, one after the other. */
	public static void open(Activity main, String... names) {
		for (String name : names) {
			View grid = main.findViewById(R.id.agGrid);
			TextView v = AppHost.textView(main.getWindow().getDecorView(), name);
			for (int row = 1; v == null && grid instanceof ListView && row < ((ListView) grid).getCount(); row++) {
				((ListView) grid).setSelection(row); // scrolls down, as a user would, until the tile shows
				AppHost.settle();
				v = AppHost.textView(main.getWindow().getDecorView(), name);
			}
			AppHost.tap(v);
		}
	}

	/** Taps the view showing text: a list row through its list, anything else as AppHost.tap does. */
	public static void tap(Activity a, String text) {
		View v = AppHost.textView(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no " + text + " on\n" + AppHost.screen(a));
		for (View at = v; at.getParent() instanceof View; at = (View) at.getParent()) {
			if (at.hasOnClickListeners()) break;
			if (at.getParent() instanceof ListView && ((ListView) at.getParent()).getOnItemClickListener() != null) {
				ListView list = (ListView) at.getParent();
				list.performItemClick(at, list.getPositionForView(at), 0);
				AppHost.settle();
				return;
			}
		}
		AppHost.tap(v);
	}

	/** The names of the items that the list lvElements shows, below its header. */
	public static List<String> listed(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.lvElements);
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
			names.add(((Item) adapter.getItem(i)).getName());
		}
		return names;
	}

	/** Picks the row with the given text in the list listId of the dialog on top. */
	public static void pick(int listId, String text) {
		ListView list = (ListView) top().findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (holds(row, text)) {
				list.performItemClick(row, i, 0);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no choice " + text);
	}

	private static boolean holds(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** The last shown dialog that is still showing. */
	public static Dialog top() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
		throw new AssertionError("no dialog showing");
	}

	/** Taps the view with the given id in the dialog on top. */
	public static void tapInDialog(int id) {
		AppHost.tap(top().findViewById(id));
	}

	/** The texts shown by views with the given id name, in screen order. */
	public static List<String> texts(Activity a, String idName) {
		List<String> out = new ArrayList<>();
		for (String line : AppHost.screen(a).split("\n")) if (line.startsWith(idName + ": ")) out.add(line.substring(idName.length() + 2));
		return out;
	}
}
