/*
 * Shows preference switches grouped into sections and posts the chosen values back to the server.
 * createView reads the stored preferences document, attaches a SectionAdapter to the list and
 * starts loadData. loaded flattens each group into a header row followed by its item rows and
 * seeds preferencesValues from the items. Switch changes update preferencesValues, and the save
 * button posts every entry as a preference[key] field. When the save succeeds, the fragment pops
 * itself off the back stack.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.SwitchCompatFix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesFragment extends BaseFragment {

	private static final String TAG = "PreferencesFragment";
	private TextView tvSave;

	/**
	 * Keys of the row maps: a group has values, key and title, and an item has key, title and
	 * value; a row without a value is drawn as a section header.
	 */
	public static final String PREF_GROUP_VALUES = "values";
	public static final String PREF_ITEM_VALUE = "value";
	public static final String PREF_KEY = "key";
	public static final String PREF_TITLE = "title";
	private List<Map<String, Object>> preferenceGroups = null;
	/**
	 * Current value per preference key, filled by loaded, changed by the switches and read both
	 * when rows are drawn and when saving.
	 */
	private Map<String, Object> preferencesValues = new HashMap<String, Object>(); 
	
	SectionAdapter sectionAdapter = null;

	/**
	 * Either outcome dismisses the progress dialog; success pops this fragment only while it is
	 * still attached to an activity, and any exception there falls back to the failure message.
	 */
	private ConnectionListener saveSettingsListener = new ConnectionListener() {

		@Override
		public void connectionFailed(ConnectionResponse response) {
			dismissLoadingProgressDialog();
			showSaveError("app_message_error_connection_problem");
		}

		@Override
		public void connectionSucceeded(ConnectionResponse response) {
			dismissLoadingProgressDialog();
			String result = response.getTextData();
			try {
				Log.d("ProfileSettings", "response: " + result);
				
				FragmentActivity fm = getActivity();
				if(fm != null){
					  fm.getSupportFragmentManager().popBackStack();
				}
				
			} catch (Exception e) {
				Log.e("ProfileSetting", "Exception saving profile: ", e);
				connectionFailed(response);
			}
		}
	};
	
	private Map<String, Object> createPreference(String key, String title, String value){
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(PREF_KEY, key);
		result.put(PREF_TITLE, title);
		result.put(PREF_ITEM_VALUE, value);
		return result;
	}
	
	/**
	 * Builds a group with an empty values list ready to hold item maps.
	 */
	private Map<String, Object> createPreferenceGroup(String key, String title){
		Map<String, Object> result = new HashMap<String, Object>();
		ArrayList<Map<String, Object>> values = new ArrayList<Map<String,Object>>();
		result.put(PREF_GROUP_VALUES, values);
		result.put(PREF_KEY, key);
		result.put(PREF_TITLE, title);
		return result;
	}
	
	/**
	 * Reads the stored document of type DB_TYPE_PREFERENCES. On an I/O or database error
	 * preferenceGroups stays null, and the error is only printed.
	 */
	private void initPreferences(){
		
		try{
			EntityMap entity = GenericEntityProvider.getDocument(getActivity(),
					NoSQLDatabase.DB_TYPE_PREFERENCES, null);
			
			// loaded later replaces this value with the server result.
			preferenceGroups = (List<Map<String, Object>>) entity.getProperties().get("result");
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (CouchbaseLiteException e1) {
			e1.printStackTrace();
		}
		
		
	}

    public PreferencesFragment(){
        setLeftButtonType(0);
        setRefreshEnabled(false); // no refresh necessary
    }
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		initPreferences();
		View v = inflater.inflate(R.layout.preferences, container, false);
		
		ListView lvPreferences = (ListView) v.findViewById(R.id.lvItems);

		sectionAdapter = new SectionAdapter(getActivity(), R.layout.preferences_item);
		
		lvPreferences.setAdapter(sectionAdapter);
		
		tvSave = (TextView) v.findViewById(R.id.tvSave);		
		tvSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Each entry becomes a form field, e.g. key news with true becomes
				// preference[news]=true.
				HashMap values = new HashMap<String, Object>();
				
				for(String key: preferencesValues.keySet()){
					values.put("preference["+key+"]" , preferencesValues.get(key));
					Log.d("PreferencesFragment","Saving preference["+key+"]" + preferencesValues.get(key));
				}
				String url = URLEngine.parseURL(
						getResources().getString(R.string.PreferencesSet),
						null);
				
				// The server's reply goes to saveSettingsListener, which closes the progress
				// dialog shown just after the request is queued.
				ConnectionRequest conn_request =
					new ConnectionRequest(0, 
							url, 
							saveSettingsListener, 
							null, 0, 
							values);
				
				
				ServerRequestSolver.singleton().request(conn_request, 0);
				showLoadingProgressDialog(getActivity());
			}
		});
		
		// The view is marked ready before loading, so rows and translations can be applied as soon
		// as data arrives.
		setViewReady(true);
		loadData(false);
		return v;
	}

	@Override
	public void loadDataImpl(boolean isRefresh) {
        String url = URLEngine.parseURL(getResources().getString(R.string.PreferencesGet), null);
        new ConnectionRequest(1, url, -1, this);
        // The preferences are fetched as DB_TYPE_PREFERENCES from the PreferencesGet URL, and the
        // result is delivered to loaded.
        GenericEntityProvider.getEntity(getActivity(),NoSQLDatabase.DB_TYPE_PREFERENCES,"",url, GenericEntityProvider.WS_EMBEDDED_OBJECT,this,true);
	}

	@Override
	public void loaded(EntityMap entity) {
		super.loaded(entity);

		// A missing result adds no rows; otherwise a group with two items adds three rows: the
		// group header followed by both items.
		preferenceGroups = (List<Map<String, Object>>) entity.getProperties().get("result");
		
		
		if(preferenceGroups != null){
			for(Map<String, Object> groupItem: preferenceGroups){
				sectionAdapter.add(groupItem);
				List<Map<String, Object>> values = (ArrayList<Map<String, Object>>) groupItem.get(PREF_GROUP_VALUES);
				
				for(Map<String, Object> item: values){
					sectionAdapter.add(item);
					// Values are stored as received; only a key present here with a non-null value
					// can later be changed by its switch.
					preferencesValues.put((String)item.get(PREF_KEY), item.get(PREF_ITEM_VALUE));
				}
			}
		}
	}

	@Override
	public void updateView() {
		super.updateView();
		ResourceHelper.singleton().updateTextTranslation(this.tvSave, "saveKey");
	}

	/**
	 * Caches the views of one row; item is set only when the row is first created, so the switch
	 * listener finds its item through the position tag instead, because a recycled row can show
	 * another position.
	 */
	public static class ViewHolder {
		View view;
		TextView title;
		SwitchCompatFix toggle;
		
		Map<String, Object> item;
	}
	
	public class SectionAdapter extends ArrayAdapter<Map<String, Object>> {
        Activity activity;
        int layoutResId;

        public SectionAdapter(Activity act, int resId) {
            super(act, resId);
            activity = act;
            layoutResId = resId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Map<String, Object> item = getItem(position);
            final ViewHolder holder;

            if (view == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.preferences_item, null);
                holder.view = view;

                holder.title = (TextView) view.findViewById(R.id.tvTitle);
                holder.toggle = (SwitchCompatFix)view.findViewById(R.id.swValue);

                holder.item = (Map<String, Object>)getItem(position);
                holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The tag is reset on every bind, so it points at the row currently shown;
						// a key whose stored value is null is never updated.
						int posTag = (Integer)buttonView.getTag();
						Map<String, Object> item = getItem(posTag);
						if(preferencesValues.get(item.get(PREF_KEY)) != null){
							preferencesValues.put((String)item.get(PREF_KEY),isChecked);
						}
						
						Log.d("PreferencesFragment","Pref put: pos:"+posTag+" Item: " + item.toString() + " holder.item: "+holder.item +" checked: "+isChecked);
					}
				});
                
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Refreshed on each bind because a reused view may now belong to a different position.
            holder.toggle.setTag(new Integer(position));

            // Group maps have no value, so they get the grey bold header style with the switch
            // hidden.
            if (item.get(PREF_ITEM_VALUE) == null) {
                holder.view.setBackgroundColor(0xffe7e7e7);
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.title.setTextSize(14);
                holder.toggle.setVisibility(View.GONE);
            }
            else {
                holder.view.setBackgroundColor(Color.WHITE);
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.title.setTextSize(13);	
                // Any stored value other than Boolean.TRUE, including null, shows the switch as
                // off.
                boolean value = Boolean.TRUE.equals(preferencesValues.get(item.get(PREF_KEY)));
                
                Log.d("PreferencesFragment","Pref get:  pos:"+position+" Item: " + item.toString() + " value: " + value);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(value, false);
                
            } 

            holder.title.setText((String)item.get(PREF_TITLE));

            return view;
        }


    }

}
