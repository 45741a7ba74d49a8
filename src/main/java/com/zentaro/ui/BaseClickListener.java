/*
 * Click handler that swaps the fragment in a container when its subclass allows the click. onClick
 * runs changeClick, which checks isClickEnabled and asks getNextFragment for the new fragment. It
 * then replaces the container named by contentId with that fragment under tag, adds the change to
 * the back stack, and forwards the click to an optional extra listener. The static changeFragment
 * first pops the back stack through an existing entry with the same tag, so repeated navigation to
 * one tag does not pile up entries.
 */
package com.zentaro.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.ui.fragments.BaseFragment;

public abstract class BaseClickListener implements android.view.View.OnClickListener {

	public static final String TAG = "BaseClickListener";
	private View.OnClickListener clickListener;
	private String tag;
	private int contentId = DEFAULT_CONTENT_ID;
	/**
	 * Container used when no contentId has been set.
	 */
	public static final int DEFAULT_CONTENT_ID = R.id.category_content_area;
	protected FragmentActivity activity;

	public BaseClickListener(FragmentActivity activity) {
		this.activity = activity;
	}

	private void changeClick(View v) {
		if (isClickEnabled()) {
			// isFragmentTransition is true unless a subclass overrides it; the extra listener runs
			// either way.
			if (isFragmentTransition(this.activity)) {
				changeFragment(getNextFragment(v.getContext()), activity, getTag(), true, getContentId());
			}
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	}

	public static void changeFragment(Fragment fragment, FragmentActivity activity, String tag, boolean overrideExisting) {
		changeFragment(fragment, activity, tag, overrideExisting, DEFAULT_CONTENT_ID);
	}

	public static void changeFragment(Fragment fragment, FragmentActivity activity, String tag, boolean overrideExisting,
			int contType) {
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Fragment old = null;
		// With a null tag nothing is popped, and the entry is added to the back stack under a null
		// name.
		if (overrideExisting && tag != null) {
			old = manager.findFragmentByTag(tag);
			if (old != null){
				// 1: pop inclusive of the tagged entry
				manager.popBackStackImmediate(tag, 1);
			}
		}
		ft.replace(contType, fragment, tag);
		ft.addToBackStack(tag);
		// commit is asynchronous, unlike the immediate pop before it.
		ft.commit();
	}

	public void changeFragment(Fragment fragment) {
		changeFragment(fragment, activity, getTag(), true, getContentId());
	}

	public void changeFragment(Fragment fragment, boolean overrideExisting) {
		changeFragment(fragment, activity, getTag(), overrideExisting, getContentId());
	}

	public int getContentId() {
		return contentId;
	}

	/**
	 * Called on each enabled click that makes a transition, with the clicked view's context.
	 */
	public abstract BaseFragment getNextFragment(Context context);

	public String getTag() {
		return tag;
	}

	public abstract boolean isClickEnabled();

	public boolean isFragmentTransition(FragmentActivity activity) {
		return true;
	}

	@Override
	public void onClick(View v) {
		changeClick(v);
	}

	/**
	 * Only five widget types are accepted. For those, category must be non-null; it is updated and
	 * then the normal click path runs. Any other type is logged and ignored.
	 */
	public void onClick(View v, String widgetType, String from, String label, Category category) {
		if ("webview".equals(widgetType) || "service_provider".equals(widgetType) || "opportunity".equals(widgetType)
				|| "category".equals(widgetType) || "web".equals(widgetType)) {
			category.setWidgetWhich(widgetType);
			category.setWidgetFrom(from);
			category.setName(label);
			changeClick(v);
		}
		else {
			Log.e(TAG, "Widget type not allowed: " + widgetType);
		}
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
