/*
 * Shows the user's planned opportunities as a scrollable list split into an upcoming tab and a
 * past tab, plus a button that opens them on a map. createView sets the thumbnail size from the
 * screen width and wires the menu, map and tab buttons. It selects the upcoming tab before calling
 * loadData, so the first build shows upcoming items. loadDataImpl asks for the history list, and
 * loaded parses it into opportunityList and rebuilds the rows through buildOpportunityScreen. A
 * tab click re-filters that same stored list without fetching again, and the map button sends the
 * list from the last build to ZentaroMapV2.
 */
package com.zentaro.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.datamodel.Destination;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.OpportunityClickListener;
import com.zentaro.utils.DateUtils;
import com.zentaro.utils.POIList;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class PlannerFragment extends BaseFragment implements EntityListener{

	 private LayoutInflater inflater = null;
     private LinearLayout scrollableArea = null;
     /**
      * opportunityList is the last parsed result from loaded and is what a tab switch rebuilds
      * from; ops is the list buildOpportunityScreen last received, which the map button reads.
      */
     private List<Opportunity> opportunityList = null;
     private List<Opportunity> ops = null;
     
     /**
      * Decides which opportunities buildOpportunityScreen keeps; it is only ever TAB_UPCOMING or
      * TAB_PAST.
      */
     private int activeTab;
     
     private TextView noplans;
     private TextView title;
     
     private View plannerUpcoming;
     private View plannerPast;
     
     private static final int TAB_UPCOMING = 0;
 	 private static final int TAB_PAST = 1;
	 
	// ----------------------------------------------------------
	 private static int image_height = 0;
	 private static int image_width = 0;
	 
	 
	
	 
	 // -------------------------------------------------------------
	 public PlannerFragment()
		{
			super();
            setTopbar(false);
		}
		

	
	 
	 /**
	  * Rebuilds from the stored list with the inflater kept by createView; called after each load
	  * and on each tab change.
	  */
	 private void buildScreenHelper(){
		 buildOpportunityScreen(opportunityList, inflater);
	 }
	 /**
	  * Clears the scroll area and adds one planner_item row for each opportunity that belongs to
	  * the active tab; the "nothing planned" text is hidden first and shown again only when no row
	  * was added, which includes a null list.
	  */
	 public void buildOpportunityScreen(List<Opportunity> _opportunities, LayoutInflater inflater)
	 {
		 this.noplans.setVisibility(View.GONE);
		 int opportunitiesVisible = 0;
		 if (_opportunities != null){
			 
			 ops = _opportunities; // backup for map view
			 
			 // populate the scroll view
			 this.scrollableArea.removeAllViews();
	
			 // Taken once, so every item is compared against the same instant.
			 Date today = Calendar.getInstance().getTime();
				
			 	for(int i = 0; i < _opportunities.size(); i++){
				 Opportunity item = _opportunities.get(i);
				 boolean isActive = true;
					
				// deal handling
			 	 if("deal".equals(_opportunities.get(i).getType())){
					 if(item.getStatusDeal() == 1)
						 isActive = false;
				 }else{
					// Other items stay active while the end date is not before today, e.g. an end
					// date of yesterday moves the item to the past tab; if reading or comparing
					// the end date throws, isActive stays true and the item shows as upcoming.
					try{
						Date endDate = item.getEndDate();
						Log.d("Planner","comparing: " + endDate + " with " + today);
						isActive = !endDate.before(today);
				 	}catch(Exception e){
				 		Log.d("Planner", "invalid end date: " + _opportunities.get(i).getEndDate(), e);
				 	}
				 }
						 
				 // Skips active items on the past tab and inactive ones on the upcoming tab, so
				 // each item appears under exactly one tab.
				 if( !(isActive && this.activeTab == TAB_PAST ||
						 !isActive && this.activeTab == TAB_UPCOMING)){
				 
					 LinearLayout opportunity = (LinearLayout)inflater.inflate(R.layout.planner_item, null);
					 opportunity.setClickable(true);
					 opportunity.setFocusable(true);
					 opportunity.setOnClickListener(new OpportunityClickListener(getZentaro(), item));
					 // Get Image Stub 
					 ImageView image = (ImageView)opportunity.findViewById(R.id.op_image);
					 // Every thumbnail gets the fixed size computed in createView.
					 LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(image_width, image_height);
					 image.setLayoutParams(lParam);
					
					 
					 // Set Name
					 TextView name = (TextView)opportunity.findViewById(R.id.op_title);
					 name.setText(item.getName());
					 Log.d("PlannerFragment", "Setting name: " + item.getName());
	
					 
					 // set time
					 TextView time = (TextView)opportunity.findViewById(R.id.pi_time);
					 // The interval text is built against the same today value, with the
					 // translated "tilKey" string passed in.
					 String timeStr = DateUtils.formatIntervalCheckStart(item.getStartDate(), item.getEndDate(), today, 
							 ResourceHelper.singleton().optI18nString("tilKey"));
					 time.setText(timeStr);
					 
					 
					 TextView distance = (TextView)opportunity.findViewById(R.id.pi_distance);
					 distance.setText(getDistanceFromUser(item.getLatitude(), item.getLongitude()));
					 
					 
					 scrollableArea.addView(opportunity);
					// Set Image
					 ImageLoader.loadImage(item.getThumb(), image);
					 opportunitiesVisible++;
					 // deals red flag showing...
					 if("deal".equals(_opportunities.get(i).getType()) ){
						opportunity.findViewById(R.id.op_deal_red_flag).setVisibility(View.VISIBLE);
						 ((TextView)opportunity.findViewById(R.id.op_deal_red_flag_text)).setText(item.getTextLabel());
					 }else{
						 opportunity.findViewById(R.id.op_deal_red_flag).setVisibility(View.GONE);
					 }
					
					 
				}
			 }
			 scrollableArea.requestLayout();
		 }
			 
		 if(opportunitiesVisible == 0){
			 this.noplans.setVisibility(View.VISIBLE);
		 }
	  }
	 
	 /**
	  * Translations are applied only once the view is ready, since noplans and title come from
	  * createView.
	  */
	 public void updateView() {
		 	if(isViewReady()){
		 		ResourceHelper.singleton().updateTextTranslation(noplans, "NothingPlannedKey");
		 		ResourceHelper.singleton().updateTextTranslation(title, "myjournalKey");
		 	}
		 }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
	     
	 }
	 @Override
	 public void onResume() {
	     super.onResume();
	   }
	
	@Override
	protected boolean requiresActiveSession() {
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Screen Stats
		this.inflater = inflater;

        setTopbar(false);
		// Thumbnails take half the screen width; the height follows from Zentaro.IMAGE_SCALE.
		image_width = getZentaro().getScreenWidth()/2;
		image_height = (int)Math.round(image_width / Zentaro.IMAGE_SCALE);
		
		
		View v = inflater.inflate(R.layout.planner, container, false);
		
		
		
		
		scrollableArea = (LinearLayout) v.findViewById(R.id.planner_scrollable);
		
		noplans = (TextView)v.findViewById (R.id.planner_noplans);
		title = (TextView)v.findViewById (R.id.textView4);
		
		// Set up the menu button
		((View)v.findViewById(R.id.ivTopbarData)).setOnClickListener(new OnClickListener() {
	           
			public void onClick(View arg0) {
				        getZentaro().getSlidingMenu().toggle();
		            
		        }
		    });
		((View)v.findViewById(R.id.topbar_map)).setClickable(true);
		
		((View)v.findViewById(R.id.topbar_map)).setOnClickListener(new OnClickListener() {
	           
			public void onClick(View arg0) {
					// The map opens only if the last build had at least one opportunity; the
					// destination position is added only when destination data exists, and the
					// user's last location only inside that same case.
					if (ops != null && ops.size() > 0){
						// go to the map view
						Intent map_view = new Intent(getZentaro(), ZentaroMapV2.class);
						
						
						// location
						if (SpSession.singleton().isDestinationDataAvailable() == true){
							Destination destination= 
								SpSession.singleton().getDestination(getActivity());
							map_view.putExtra("lat", destination.getLocationLatitude());
							map_view.putExtra("lon", destination.getLocationLongitude());
							
							if (ZentaroApplication.getLastLocation()!= null){
								map_view.putExtra("locationLatitude",
									ZentaroApplication.getLastLocation().getLatitude());
							
								map_view.putExtra("locationLongitude",
									ZentaroApplication.getLastLocation().getLongitude());
								
								}
								
						}

						// Each opportunity becomes a point of interest of type "opportunity"
						// carrying its name, owner, position, image and id.
						POIList poiList = new POIList(ops.size());
						for (int i = 0; i < ops.size(); i++){
							Opportunity op = ops.get(i);
							poiList.addPOI(op.getName(), op.getOwnerName(), op.getLatitude(), op.getLongitude(),
										op.getImage(), op.getId(),
										null,
										"opportunity");
						}
						
						
						poiList.putExtra(map_view);
						startActivity(map_view);
						
					}
			}
		  });
			
		plannerUpcoming = v.findViewById(R.id.planner_upcoming);
		plannerPast = v.findViewById(R.id.planner_past);
		
		
		
		plannerUpcoming.setClickable(true);
		plannerUpcoming.setOnClickListener(new OnClickListener() {
	           
			public void onClick(View arg0) {
						// Choosing the tab that is already active does nothing; otherwise the two
						// buttons swap backgrounds and the list is rebuilt for the new tab.
						if(PlannerFragment.this.activeTab != TAB_UPCOMING){
							plannerUpcoming.setBackgroundResource(R.drawable.planner_button_selected);
							plannerPast.setBackgroundResource(R.drawable.planner_button_normal);
							PlannerFragment.this.activeTab = TAB_UPCOMING;
							PlannerFragment.this.buildScreenHelper();
						}
				        
		            
		        }
		    });
		

		plannerPast.setClickable(true);
		plannerPast.setOnClickListener(new OnClickListener() {
	           
			public void onClick(View arg0) {
				
						if(PlannerFragment.this.activeTab != TAB_PAST){
							plannerPast.setBackgroundResource(R.drawable.planner_button_selected);
							plannerUpcoming.setBackgroundResource(R.drawable.planner_button_normal);
							PlannerFragment.this.activeTab = TAB_PAST;
							PlannerFragment.this.buildScreenHelper();
						}
		            
		        }
		    });
		// by default, load upcoming
		this.activeTab = TAB_UPCOMING;
		
		// activeTab is already set here, so the first build after loading filters for upcoming
		// items.
		loadData(false);
		
		return v;
	}
	
	
    
   

	@Override
	public void loadDataImpl(boolean isRefresh) {
		
		// Nothing is requested without an active session; the ListHistory URL gets statusAddTo=1,
		// and the result is stored as DB_TYPE_FAVOURITES and delivered to loaded through this
		// listener.
		if (SpSession.singleton().isSessionActive() == true){
		
			Hashtable<String, String> params = new Hashtable<String,String>();
			params.put("statusAddTo", "1");
			String url = URLEngine.parseURL(getResources().getString(R.string.ListHistory),params);
			GenericEntityProvider.getEntity(getActivity(),NoSQLDatabase.DB_TYPE_FAVOURITES,"",url,this);
		}
		
	}

	@Override
	public void loaded(EntityMap entity) {
		super.loaded(entity);
		// If parsing throws, opportunityList keeps its previous value, no rebuild happens and the
		// error is only logged.
		try {
			opportunityList = Opportunity.parse(entity, false);
			buildScreenHelper();
			updateView();
			
		} catch (Exception e) {
			Log.e("PlannerFragment", "Exception parsing planner",e);
		}
		
	}

}
