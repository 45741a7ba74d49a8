package com.zentaro.tracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentaro.main.R;

import java.util.ArrayList;

/**
 * Lists saved routes. The resource id is 0 because getView inflates its own layout.
 */
public class TrackRouteAdapter extends ArrayAdapter<TrackRoute>
{
	public TrackRouteAdapter(Context context, ArrayList<TrackRoute> trackRouteList)
	{
		super(context, 0, trackRouteList);
	}
	 
	 @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
		  //Get the data item for this position
		  TrackRoute item = getItem(position);    
		  
		  // Check if an existing view is being reused, otherwise inflate the view
		  if (convertView == null) 
		  {
		     // Not attached to parent, so the ListView adds it. Recycled rows skip inflation and
		     // are fully overwritten below.
		     convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_trackroute_list_item, parent, false);
		  }

		  // Lookup view for data population
		  TextView date= (TextView) convertView.findViewById(R.id.route_date);
		  TextView time = (TextView) convertView.findViewById(R.id.route_time);
		  TextView distance = (TextView) convertView.findViewById(R.id.route_distance);
		  
		  // Populate the data into the template view using the data object
		  date.setText("Route on " + item.getFormatStartTime());
		  time.setText(item.getFormatTotalTime());
		  distance.setText(item.getFormatTotalDistance());

		  // Return the completed view to render on screen
		  return convertView;
	   }
}
