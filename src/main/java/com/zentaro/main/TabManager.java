/*
 * Keeps a process-wide registry that maps tab identifiers to fragment classes, and uses it to
 * build fragments and swap them into an activity, then shows the content of the shared sliding
 * menu. An identifier must be registered with addTab before changeFragment, instantiateFragment or
 * selectTab can act on it. For an unknown identifier, changeFragment and selectTab do nothing,
 * while instantiateFragment logs an error and returns null. All state is static, so registrations
 * and the menu reference are shared by every caller.
 */
package com.zentaro.main;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.fragments.BaseFragment;

import java.util.Hashtable;

public class TabManager {
	public final static String TAG = "TabManager";

	/**
	 * Hashtable rejects null keys, so a null tabId throws NullPointerException in addTab and in
	 * every lookup; re-adding an identifier replaces its earlier class.
	 */
	private static Hashtable<String, TabInfo> tabList = new Hashtable<String, TabInfo>();
	private static SlidingMenu slidingMenu = null;
	
	public static void addTab(String tabId, Class fragmentClass) {
		TabInfo ti = new TabInfo(tabId, fragmentClass);
		tabList.put(tabId, ti);
	}
	
	public static void changeFragment(Activity activity, String fragmentTag, boolean isTab) {
		TabInfo ti = tabList.get(fragmentTag);
		if (ti!=null) {
			Fragment fragment = Fragment.instantiate(activity, ti.fragmentClass.getName());
			changeFragment(activity, fragmentTag, isTab, fragment);
		}
	}
	
	/**
	 * The activity must be a FragmentActivity and the fragment a BaseFragment, or the casts throw
	 * ClassCastException before anything changes.
	 */
	public static void changeFragment(Activity activity, String fragmentTag, boolean isTab, Fragment fragment) {
		BaseClickListener.changeFragment((BaseFragment) fragment, (FragmentActivity) activity, fragmentTag, isTab);
		// The menu is optional: until setSlidingMenu is called, only the fragment changes.
		if (getSlidingMenu()!=null)
			getSlidingMenu().showContent();
	}

	public static SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public static Fragment instantiateFragment(Activity activity, String fragmentTag) {
		TabInfo ti = tabList.get(fragmentTag);
		if (ti!=null) {
			Fragment fragment = Fragment.instantiate(activity, ti.fragmentClass.getName());
			return fragment;
		}
		Log.e(TAG, "Non exists Fragment: "+fragmentTag);
		return null;
	}

	public static void selectTab(Activity activity, String tabId) {
		setTabHelper(activity, tabId, true);
	}

	public static void setSlidingMenu(SlidingMenu slidingMenu) {
		TabManager.slidingMenu = slidingMenu;
	}
    
	private static void setTabHelper(Activity activity, String fragmentTag, boolean addToBackStack) {
		TabInfo ti = tabList.get(fragmentTag);
		if (ti!=null) {
	        // Requires a FragmentActivity; the replacement targets the category_content_area
	        // container.
	        final FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
	        Fragment fragment = Fragment.instantiate(activity, ti.fragmentClass.getName());
	        //Any Animation here
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        // The identifier becomes the fragment tag, so the fragment can later be found by the
	        // same key it was registered under.
	        ft.replace(R.id.category_content_area, fragment, fragmentTag);
	        // selectTab always passes true, so each selection goes on the back stack and Back
	        // returns to the previous tab.
	        if (addToBackStack)
	        	ft.addToBackStack(fragmentTag);
	        ft.commit();
	        if (getSlidingMenu()!=null)
	        	getSlidingMenu().showContent();
		}
	}
}
