/*
 * Lists a service provider's detail items in a ListView, styling items of type 0 as section
 * headers and all others as plain rows. newInstance stores the provider and sets up the base
 * fragment. createView copies the provider's items into a SectionAdapter, whose getView recycles
 * rows through a ViewHolder kept in each row's tag.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.DetailItem;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.main.R;

import java.util.ArrayList;

public class ServiceProviderMoreDetailView extends BaseFragment {

	/** Used for debug purposes */
	private static final String TAG = "ServiceProviderMoreDetailView";
	private ServiceProvider serviceProvider = null;
	
	/**
	 * The provider has to be set before createView runs, because the items are copied into the
	 * adapter only there.
	 */
	public static final ServiceProviderMoreDetailView newInstance(ServiceProvider serviceProvider) {
		ServiceProviderMoreDetailView f = new ServiceProviderMoreDetailView();
		f.setServiceProvider(serviceProvider);
		f.setLeftButtonType(0);
		f.setRefreshEnabled(false);
		return f;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.service_provider_more_detail, container, false);
		ListView itemsList = (ListView) inflatedView.findViewById(R.id.lvItems);
		SectionAdapter itemsAdapter = new SectionAdapter(this.getActivity(),R.layout.service_provider_more_detail_item);
		// With no provider the list is empty. Items are added once, so later additions to the
		// provider's list appear only after the view is built again.
		if (serviceProvider != null) {
			ArrayList<DetailItem> detailItems = serviceProvider.getDetailItems();
			for (int i=0;i<detailItems.size();i++) {
				itemsAdapter.add(detailItems.get(i));
			}
		}
		itemsList.setAdapter(itemsAdapter);
		setViewReady(true);
		return inflatedView;
	}
	
	/**
	 * @param serviceProvider the serviceProvider to set
	 */
	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public class SectionAdapter extends ArrayAdapter<DetailItem> {
		Activity activity;
		int layoutResId;
		
		public SectionAdapter(Activity activity, int resource) {
			super(activity, resource);
			this.activity = activity;
			this.layoutResId = resource;
		}

		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			DetailItem item = (DetailItem) this.getItem(position);

			// A row is inflated only when no recycled view is offered; its text views are cached
			// in a ViewHolder on the row's tag, so reused rows skip findViewById.
			if (row == null) {
				LayoutInflater inflater = this.activity.getLayoutInflater();

				holder = new ViewHolder();
				row = inflater.inflate(R.layout.service_provider_more_detail_item, null);
				holder.rootView = row;
				holder.titleView = (TextView) row.findViewById(R.id.tvTitle);
				holder.subtitleView = (TextView) row.findViewById(R.id.tvSubtitle);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			// Both branches set background, typeface and size, because a recycled row may still
			// carry the other style. Type 0 gets a bold 14sp title; every other type gets a normal
			// 13sp title.
			switch (item.getType()) {
			case 0:
				holder.rootView.setBackgroundColor(0xFFE7E7E7);
				holder.titleView.setTypeface(null, Typeface.BOLD);
				holder.titleView.setTextSize(14);
				break;
			default:
				holder.rootView.setBackgroundColor(0xFFFFFFFF);
				holder.titleView.setTypeface(null, Typeface.NORMAL);
				holder.titleView.setTextSize(13);
				break;
			}
			holder.titleView.setText(item.getTitle());
			holder.subtitleView.setText(item.getSubtitle());
			return row;
		};

	}
	
	/**
	 * Static, so it holds no reference to the fragment; one instance sits in each row's tag.
	 */
	public static class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		View rootView;
	
	}
	
}
