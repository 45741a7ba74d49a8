/*
 * Click handler for an item row. It runs the base click handling, records a tracking event with
 * the element's id and name, and chooses the fragment to open for the element.
 */
package com.zentaro.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.ui.fragments.ServiceProviderView;
import com.zentaro.utils.AppTracking;

import org.json.JSONObject;

public class ItemClickListener extends BaseClickListener {
	
	private Item element;
	
	public ItemClickListener(FragmentActivity activity, Item element) {
		super(activity);
		this.element = element;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Tracking failures are logged and swallowed, so they never affect the click itself.
		try {
			JSONObject eventData = new JSONObject();
			eventData.put("id", element.getId());
			eventData.put("name", element.getName());
			AppTracking.track("Service provider clicked", eventData, activity);
			
		} catch (Exception e) {
			Log.e("ServiceProviderClickL", "Error tracking", e);
		}
	}
	
	@Override
	public boolean isClickEnabled() {
		return true;
	}
	
	@Override
	public BaseFragment getNextFragment(Context context) {
		if(element instanceof ServiceProvider) {
			ServiceProviderView nextFragment = ServiceProviderView.newInstance((ServiceProvider) element);
			return nextFragment;
		} else {
			// Any element that is not a ServiceProvider is cast to Opportunity, so an Item of
			// neither type throws ClassCastException here.
			return OpportunityView.newInstance((Opportunity) element);
		}
	}
}
