/*
 * Shows a list of recorded track routes. newInstance stores the routes and a category, and
 * createView loads the routes into a TracksAdapter. Each row shows the route's name, start time,
 * average speed, distance and total time on alternating white and gray backgrounds. Tapping a row
 * opens a TrackViewFragment for that route with the same category.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.tracking.TrackRoute;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.widgets.TrackViewFragment;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

public class TrackListView extends BaseFragment {
	
	/** Log tag. */
	@SuppressWarnings("unused")
	private static final String TAG = "ServiceProviderMoreDetailView";

	/**
	 * Shared by every row to format the start time as weekday / month day / year / hour:minute
	 * am-pm.
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("EEEE / MMMM d / yyyy / h:mm a");	
	/**
	 * 0xff000000 + 0xe9e9e9 gives 0xffe9e9e9, an opaque light gray used for odd rows.
	 */
	private static int COLOR_GRAY = 0xff000000 + Integer.parseInt("e9e9e9", 16);
	private List<TrackRoute> trackRoutes = null;
	private Category category;
	
	/**
	 * Builds the fragment with its routes and category, and sets the left button type and refresh
	 * state this screen needs.
	 */
	public static final TrackListView newInstance (List<TrackRoute> trackRoutes, Category category) {
		TrackListView fragment = new TrackListView();
		fragment.setTrackRoutes(trackRoutes);
		fragment.setLeftButtonType(0);
		fragment.setRefreshEnabled(false);
		fragment.setCategory(category);
		return fragment;
	}

  
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.track_list, container,
				false);

		root.setBackgroundColor(Color.WHITE);
		
		ListView listView = (ListView) root.findViewById(R.id.lvList);
		
		TracksAdapter adapter = new TracksAdapter(getActivity(), R.layout.track_item);
		
		// A null route list is allowed by the loop condition and leaves the list empty.
		for (int i = 0; trackRoutes != null && i < trackRoutes.size(); i ++) {
			adapter.add(trackRoutes.get(i));
		}
		listView.setAdapter(adapter);
		// set the listener for each list item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View trackView, final int position, long arg3) {
                            // The route comes from the adapter at the tapped position, and the
                            // stored category is passed on to the detail screen.
                            TrackRoute trackRoute = (TrackRoute) adapter.getItemAtPosition(position);
                            BaseClickListener.changeFragment(TrackViewFragment.newInstance (trackRoute, category), getActivity(), null, true);
                    }
            });

		setViewReady(true);
		
		return root;
	}

	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		View rootView;
		TextView titleView;
		TextView subtitleView;
		TextView avgSpeedView;
		TextView distanceView;
		TextView timeView;
	}
	    
	/**
	 * Adapter over TrackRoute items. Rows are recycled through the ListView's convertView together
	 * with their ViewHolder tag.
	 */
	public class TracksAdapter extends ArrayAdapter<TrackRoute> {

		Activity activity;
		int layoutResId;
		
		public TracksAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
			this.activity = activity;
			this.layoutResId = layoutResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			//1. Get the current item
			TrackRoute trackRoute = (TrackRoute) getItem(position);
			
			//6. View Holder
			ViewHolder holder;
			
			//2. Check if an existing view is being reused, otherwise inflate the view
			if(convertView == null){
				LayoutInflater inflater = activity.getLayoutInflater();
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.track_item, null);
				//3. View lookup cache
				holder.rootView = convertView;
				holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle); 
				holder.subtitleView = (TextView) convertView.findViewById(R.id.tvSubtitle);
				holder.avgSpeedView = (TextView) convertView.findViewById(R.id.tvAvgSpeed);
				holder.distanceView = (TextView) convertView.findViewById(R.id.tvDistance);
				holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			//4.Set background
			switch(position % 2){
				case 0: convertView.setBackgroundColor(Color.WHITE); break;
				case 1: convertView.setBackgroundColor(COLOR_GRAY); break;
			}
			    				
			//5. Populate data
			holder.titleView.setText(trackRoute.getName());
			GregorianCalendar startTime = trackRoute.getStartTime();
			// getStartTime must not return null here, or formatting fails.
			String startTimeStr = format.format(startTime.getTime());
			holder.subtitleView.setText(startTimeStr);
			holder.avgSpeedView.setText(trackRoute.getFormatAvgSpeed());
			// The formatted distance is shown with " km" appended.
			holder.distanceView.setText(trackRoute.getFormatTotalDistance() + " km");
			holder.timeView.setText(trackRoute.getFormatTotalTime());
			
			return convertView;
		}
	}

	public List<TrackRoute> getTrackRoutes() {
		return trackRoutes;
	}

	public void setTrackRoutes(List<TrackRoute> trackRoutes) {
		this.trackRoutes = trackRoutes;
	}
	
	public void setCategory(Category category) {
		this.category = category;
	}
	
}
