/*
 * Hosts a single widget fragment over the whole window. onCreate reads the widget name, its
 * parameters and two flags from the launching intent, asks WidgetFactory for the fragment and adds
 * it to android.R.id.content. An intent without extras leaves the screen empty. Session creation
 * goes to SpSession, and top-bar updates from fragments are ignored.
 */
package com.zentaro.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zentaro.ui.WidgetFactory;
import com.zentaro.ui.fragments.BaseFragment;

public class ImmersiveActivity extends FragmentActivity implements ZentaroActivity, BaseFragment.OnTopbarUpdateListener {

	public static final String EXTRA_WIDGET_WHICH			= "widget_which";
	public static final String EXTRA_WIDGET_PARAMS			= "widget_param";
	public static final String EXTRA_WIDGET_DOWNLOADABLE	= "widget_downloadable";
	public static final String EXTRA_WIDGET_NAVIGATION_BAR	= "widget_navigation_bar";
	
	BaseActivitySupport activitySupport = new BaseActivitySupport();

	@Override
	public BaseActivitySupport getActivitySupport() {
		return activitySupport;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activitySupport.onCreate(this, savedInstanceState);
		super.onCreate(savedInstanceState);
		
		SpSession.singleton().onCreate(this, savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			String which = extras.getString(EXTRA_WIDGET_WHICH);
			String params = extras.getString(EXTRA_WIDGET_PARAMS);
			// A boolean extra that is missing reads as false.
			Boolean downloadable = extras.getBoolean(EXTRA_WIDGET_DOWNLOADABLE);
			Boolean navigationBar = extras.getBoolean(EXTRA_WIDGET_NAVIGATION_BAR);
			
		    BaseFragment widget = WidgetFactory.getWidgetFragment(this, which, params, null, downloadable, navigationBar);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, widget);
			transaction.commit();			
		}

	}

	@Override
	public void onTopbarUpdate(String actionBarTitle, int icons, boolean canGoback) {
		// nothing
	}

}
