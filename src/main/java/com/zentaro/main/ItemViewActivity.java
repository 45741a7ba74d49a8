/*
 * Shows an item viewer fragment over the whole window. When the launching intent names an
 * opportunity or a service provider, it adds that item's detail view in the same transaction. The
 * id comes from the "opportunity_id" extra, falling back to "id", and "type" picks the view. Start
 * and stop go to BaseActivitySupport, so its SpiceManager runs while the activity is started,
 * while session creation and activity results go to SpSession. Low memory clears the image cache.
 */
package com.zentaro.main;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;

import com.zentaro.datamodel.Opportunity;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.ExploreFragment;
import com.zentaro.ui.fragments.ItemView;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.ui.fragments.ServiceProviderView;

public class ItemViewActivity extends FragmentActivity implements ZentaroActivity, BaseFragment.OnTopbarUpdateListener {


	private static final String	TAG	= "Zentaro";
	private Resources res;
	public final static String RESULT_LOGGED = "logged";
	public final static String RESULT_GUEST = "guest";
	public final static String RESULT_REGISTERED = "registered";

	// Name of Extra in Intent
	public final static String EXTRA_RESULT = "result";

	BaseActivitySupport activitySupport = new BaseActivitySupport();

	//connection
	public final static int ONLINE	= 0;
	public final static int OFFLINE	= -1;

	/**
	 * Static, so all instances share one connection mode, which starts as ONLINE.
	 */
	public static int connType		= ONLINE;


	/**
	 * Static and shared; both stay 0 until updateScreenSize stores a display's size.
	 */
	public static int screenHeight, screenWidth;

	/**
	 * Logs the text of a successful response and drops failures.
	 */
	private ConnectionListener ignoreConnectionResult = new ConnectionListener() {

		@Override
		public void connectionSucceeded(ConnectionResponse result) {
			Log.v(TAG, "online/background : " + result.getTextData());
		}

		@Override
		public void connectionFailed(ConnectionResponse response) {
			// ignore
		}
	};




	private void updateScreenSize(Display display) {
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	/**
	 * Takes the id from "opportunity_id", falling back to "id", and opens it with showDetail. A
	 * non-numeric id makes showDetail throw NumberFormatException, which the catch logs. For
	 * example, id "42" with type "opportunity" opens the opportunity view for 42.
	 */
	private void openPush(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras!=null) {
			try {
				String contentId = extras.getString("opportunity_id");
				String type = extras.getString("type");
				if (contentId==null) contentId = extras.getString("id");
				if (contentId != null) {
					showDetail(contentId, type);
				} else {
					Log.e(TAG, "openOpportunity is empty. Extras: " + extras);
				}
			} catch (Exception e) {
				Log.e(TAG, "analizing parse opportunity", e);
			}
		}
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	@Override
	public BaseActivitySupport getActivitySupport() {
		return activitySupport;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activitySupport.onCreate(this, savedInstanceState);
		super.onCreate(savedInstanceState);
		
		SpSession.singleton().onCreate(this, savedInstanceState);


		// The custom animations are set before any add, and the item viewer and the optional
		// detail view are committed together at the end.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);


		//view the category
		transaction.add(android.R.id.content, TabManager.instantiateFragment(this, "itemviewer"));

		// An unknown type, a missing id or an id that cannot be parsed leaves view null, and then
		// only the item viewer is shown.
		Bundle extras = getIntent().getExtras();

		if (extras!=null) {
			ItemView view = null;
			try {
				String opportunityId = extras.getString("opportunity_id");
				String type = extras.getString("type");
				if (opportunityId==null) opportunityId = extras.getString("id");
				if (opportunityId != null) {
	
					if ("opportunity".equals(type)) {
						Opportunity opportunity = new Opportunity();
						opportunity.setId(Integer.parseInt(opportunityId));
						view = OpportunityView.newInstance(opportunity);
					}
					else if ("service_provider".equals(type)) {
						ServiceProvider serviceProvider = new ServiceProvider();
						serviceProvider.setId(Integer.parseInt(opportunityId));
						view = ServiceProviderView.newInstance(serviceProvider);
					}
				} else {
					Log.e(TAG, "openOpportunity is empty. Extras: " + extras);
	
				}
			} catch (Exception e) {
				Log.e(TAG, "analizing parse opportunity", e);
			}
			
			if (view != null) {
				transaction.add(R.id.category_content_area, view, "view");
			}
		}

		transaction.commit();
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SpSession.singleton().onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * A null or unknown type does nothing. An opportunity is wrapped in an Opportunity with only
	 * its id set, while a service provider view is built from the numeric id. Both replace the
	 * current fragment through changeFragment, and parseInt failures reach the caller.
	 */
	public void showDetail(String contentId, String type) {
		if ("opportunity".equals(type)) {
			Opportunity opportunity = new Opportunity();
			opportunity.setId(Integer.parseInt(contentId));
			OpportunityView fragment = OpportunityView.newInstance(opportunity);
			BaseClickListener.changeFragment(fragment, this, null, true);
		}
		else if ("service_provider".equals(type)) {
			ServiceProviderView fragment = ServiceProviderView.newInstance(Integer.parseInt(contentId), false);
			BaseClickListener.changeFragment(fragment, this, null, true);
	
		}	
	}

	@Override
	public void onTopbarUpdate(String actionBarTitle, int icons, boolean canGoback) {
		// Expects the fragment in android.R.id.content to be an ExploreFragment; the cast throws
		// otherwise. When no fragment is there yet, the update is skipped.
		ExploreFragment fragment = (ExploreFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

		if (fragment!=null) {
			fragment.updateTopbarButtons(icons);
			fragment.updateTitle(actionBarTitle);
		}

	}

	@Override
	protected void onStart() {
		// The support starts its SpiceManager before the framework's onStart runs, and onStop
		// stops it before the framework's onStop.
		activitySupport.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		activitySupport.onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	///////////
	public static void freeMemory() {
		// Clears ImageLoader's in-memory cache; it is static, so it can be called without an
		// activity.
		ImageLoader.clearMemoryCache();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("Zentaro", "onMemoryLow");

		freeMemory();

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// keeps the saved bundle from being empty
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(savedInstanceState);
	}


	/**
	 * Returns the support object's SpiceManager, which runs between onStart and onStop.
	 */
	public com.octo.android.robospice.SpiceManager getSpiceManager() {
		return activitySupport.getSpiceManager();
	}

}
