/*
 * Click listener for a single ServiceProvider. It supplies a new ServiceProviderView fragment as
 * the next screen and, after the base click handling runs, records a tracking event with the
 * provider's id and name.
 */
package com.zentaro.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.ServiceProviderView;
import com.zentaro.utils.AppTracking;

import org.json.JSONObject;

public class ServiceProviderClickListener extends BaseClickListener{
	
	private ServiceProvider serviceProvider;

	public ServiceProviderClickListener(FragmentActivity activity, ServiceProvider serviceProvider) {
		super(activity);
		this.serviceProvider = serviceProvider;
		setTag("serviceProvider");
	}
	

	@Override
	public boolean isClickEnabled() {
		return true;
	}

	@Override
	public BaseFragment getNextFragment(Context context) {
		// Creates a new fragment on every call instead of reusing one.
		return ServiceProviderView.newInstance(serviceProvider);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Any failure while building the JSON or sending the tracking event is logged and
		// swallowed, so tracking cannot break the click.
		try{
			JSONObject params = new JSONObject();
			params.put("id", serviceProvider.getId());
			params.put("name", serviceProvider.getServiceName());
			AppTracking.track("Service provider clicked", params, activity);
		}catch(Exception e){
			Log.e("ServiceProviderClickL", "Error tracking", e);
		}
	}
}
