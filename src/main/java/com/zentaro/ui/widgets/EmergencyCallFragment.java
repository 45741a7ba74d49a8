/*
 * Fragment that shows translated labels, the last known latitude and longitude, and an emergency
 * button that requests a call. The view is inflated once in onCreateView. onResume fills the
 * coordinate fields from the application's last location, so the position is refreshed each time
 * the fragment comes back to the foreground. The call target is the param stored by initialize in
 * newInstance.
 */
package com.zentaro.ui.widgets;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.ui.fragments.CategoryBaseFragment;

public class EmergencyCallFragment extends CategoryBaseFragment {
	
	private View fragmentView;
	
	public static CategoryBaseFragment newInstance(String param, String param2, Category category) {
		EmergencyCallFragment fragment = new EmergencyCallFragment();
		// Refresh is turned off on the new fragment before initialize runs.
		fragment.setRefreshEnabled(false);
		initialize(fragment, param, param2, category);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	
		fragmentView = inflater.inflate(R.layout.emergency_call_view, container, false);		

		TextView currentPositionTitle = (TextView)fragmentView.findViewById(R.id.CurrentPosition);
		// Each label's text is replaced by the translation stored under the given key.
		ResourceHelper.singleton().updateTextTranslation(currentPositionTitle, "positionKey");

		TextView latitudeTitle = (TextView)fragmentView.findViewById(R.id.LatitudeText);
		ResourceHelper.singleton().updateTextTranslation(latitudeTitle, "latitudeKey");
		
		TextView longitudeTitle = (TextView)fragmentView.findViewById(R.id.LongitudeText);
		ResourceHelper.singleton().updateTextTranslation(longitudeTitle, "longitudeKey");

		TextView warnignMsgTitle = (TextView)fragmentView.findViewById(R.id.ContactWarningText);
		ResourceHelper.singleton().updateTextTranslation(warnignMsgTitle, "warningMsgKey");

		TextView extendedWarnignMsgTitle = (TextView)fragmentView.findViewById(R.id.GPSWarningText);
		ResourceHelper.singleton().updateTextTranslation(extendedWarnignMsgTitle, "extendedWarningMsgKey");
		
		ImageView emergencyImg = (ImageView)fragmentView.findViewById(R.id.EmergencyButton);
		emergencyImg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The fragment's param is the call target; the activity and the flag are passed to
				// requestCall unchanged.
				BaseActivitySupport.requestCall(getActivity(), getParam(), true);
				
			}
		});
		
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//update fields
		this.getZentaroApplication();
		// The location is null until a fix has been recorded; in that case the coordinate fields
		// keep the text from the layout.
		Location location = ZentaroApplication.getLastLocation();
		if (location != null) {
			((TextView)fragmentView.findViewById(R.id.LatitudeView)).setText(String.format("%.2f%n", location.getLatitude()));
			((TextView)fragmentView.findViewById(R.id.LongitudeView)).setText(String.format("%.2f%n", location.getLongitude()));			
		}
		
	}

	
}
