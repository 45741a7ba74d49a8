/*
 * Runs a search for the query in the launching intent, lists the results under a map header that
 * plots them, and opens a detail screen when a result is tapped. onCreate inflates the map header
 * hidden, asks for the map asynchronously, then initApp installs an empty adapter and calls
 * doSearch. doSearch sends a server request, and its success handler fills a fresh ItemAdapter and
 * builds poiList. Markers are drawn by whichever of onMapReady or the search result arrives
 * second, since each checks the field the other sets. Lifecycle events are forwarded to both
 * activitySupport and mapView.
 */
package com.zentaro.main;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.octo.android.robospice.SpiceManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zentaro.datamodel.Destination;
import com.zentaro.datamodel.FiltersGroup;
import com.zentaro.datamodel.SearchItem;
import com.zentaro.db.DocumentWrapperListener;
import com.zentaro.db.EntityMap;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ItemAdapter;
import com.zentaro.ui.MapWithIconsLoader;
import com.zentaro.ui.NoItemAdapter;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.POIList;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

public class SearchableActivity extends ListActivity implements ZentaroActivity,
		BaseFragment.OnTopbarUpdateListener {
	public static final String TAG = "SearchableActivity";

	/**
	 * Receives the onCreate, onStart, onPause and onStop calls below and supplies the
	 * SpiceManager.
	 */
	BaseActivitySupport activitySupport = new BaseActivitySupport();

	private ListView lvSearch;

	private ProgressDialog progressDialog;

	/**
	 * Kept so the next doSearch can mark this request invalidated before replacing it.
	 */
	private ConnectionRequest currentSearchRequest = null;
	private ItemAdapter searchAdapter;

	MapView mapView;
	/**
	 * Stays null until onMapReady delivers the map, and loadMapMarkers is only called once it is
	 * set.
	 */
	GoogleMap map;

    /**
     * Null until a search returns at least one item; mapView is made visible only in the branch
     * that assigns it, so the map click handler reads it once results exist.
     */
    POIList poiList;
    private MapWithIconsLoader mapLoader;

    /**
     * Wires a click on the small map to open ZentaroMapV2 with the current points, hides the
     * my-location button and zoom controls, and logs rather than rethrows a MapsInitializer
     * failure.
     */
    private void setUpMap(GoogleMap map) {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                Intent intent = new Intent(SearchableActivity.this, ZentaroMapV2.class);
                // Without destination data the intent carries only the point list, with no centre
                // coordinates or user position.
                if (SpSession.singleton().isDestinationDataAvailable()) {
                    Destination dest = SpSession.singleton().getDestination(SearchableActivity.this);
                    intent.putExtra("lat", dest.getLocationLatitude());
                    intent.putExtra("lon", dest.getLocationLongitude());
                    if(getZentaroApplication().getLastLocation() != null) {
                        intent.putExtra("locationLatitude",
                                getZentaroApplication().getLastLocation().getLatitude());
                        intent.putExtra("locationLongitude",
                                getZentaroApplication().getLastLocation().getLongitude());
                    }
                }

                poiList.putExtra(intent);
                startActivity(intent);
            }
        });

		map.getUiSettings().setMyLocationButtonEnabled(false);
        // setMyLocationEnabled throws a SecurityException without the fine location permission, so
        // the layer is enabled only when it is granted.
        if(BaseActivitySupport.hasPermission(this,  "android.permission.ACCESS_FINE_LOCATION")) {
            map.setMyLocationEnabled(true);
        }

		map.getUiSettings().setZoomControlsEnabled(false);

		try {
            MapsInitializer.initialize(this);
		}
		catch(Exception e) {
			Log.e(TAG, "MapsInitializer", e);
		}
    }

    /**
     * Requests the map from the MapView if it has not been set up yet. Also called from
     * {@link #onResume()}, since {@link #onCreate(Bundle)} may not run again when the
     * activity returns to the foreground.
     */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (map == null) {
			// Try to obtain the map from the MapView
			mapView.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {
					setUpMap(googleMap);
					// The map is stored after it is configured; if results arrived first, poiList
					// is already set and markers are drawn here, otherwise doSearch draws them
					// when results come in.
					map = googleMap;
					if (poiList != null) {
						loadMapMarkers();
					}
				}
			});
		}
	}

	/**
	 * Zooms the map to the current results and puts their markers on it.
	 */
	private void loadMapMarkers() {
		ZentaroMapV2.setupMapZoom (map, mapView, 0.0, 0.0, poiList, 4000);
		// A new loader is built on every call, so each new result set replaces the reference to
		// the previous loader.
		mapLoader = new MapWithIconsLoader (map, 0.0, 0.0, poiList, null);
		mapLoader.loadMarkers (this, false);
	}

	/**
	 * Replaces any request still pending and shows a cancelable progress dialog while the new one
	 * runs.
	 */
	public void doSearch(final String query) {
		if (currentSearchRequest != null) {
			currentSearchRequest.setInvalidated(true);
		}
		Hashtable<String, String> args = new Hashtable<String, String>();
		args.put("searchText", query);
		args.put("x", Integer.toString(227));
		args.put("y", Integer.toString(150));

		// The URL comes from the Search string resource combined with the args table, so each key
		// above is one request parameter.
		final String URL = URLEngine.parseURL(getResources().getString(
				R.string.Search), args);

		AppTracking.track("Search " + query, null);

		progressDialog = ProgressDialog.show(SearchableActivity.this, "",
				ResourceHelper.singleton().getI18nString("loadingKey"), true);
		progressDialog.setCancelable(true);
		progressDialog.show();

		currentSearchRequest = new ConnectionRequest(0,
				URL, new ConnectionListener() {
					@Override
					public void connectionSucceeded(ConnectionResponse response) {

						// The dialog is cancelable, so the user may already have dismissed it
						// before the response arrives.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();

						Log.v("DiscoverFragment",
								"Search" + response.getRequest() + ": "
										+ response.getRequest().isInvalidated());

						response.getTextData();
						try {

                        	// The response is turned into a map, wrapped in an EntityMap and
                        	// parsed into SearchItems; any exception here is only logged, leaving
                        	// the previous list and map in place.
                        	Map<String, Object> doc = DocumentWrapperListener.processResponse(response);
                        	EntityMap entityMap = new EntityMap(doc);
                        	List<SearchItem> items = SearchItem.parse(entityMap);

							FiltersGroup.parse(doc);

							// A null or empty result list hides the map and shows a single
							// placeholder row instead of results.
							if (items != null && items.size() > 0) {
                                mapView.setVisibility(View.VISIBLE);

								searchAdapter = new ItemAdapter(
										SearchableActivity.this,
										R.layout.list_item);
								setListAdapter(searchAdapter);

								for (int i = 0; i < items.size(); i++) {

									SearchItem item = items.get(i);

									// Each item gets its distance from the user before it is
									// added, so rows are built with that value already set.
									item.setDistanceFromUser(getZentaroApplication().getDistanceFromUser(
											item.getLatitude(), item.getLongitude()));
									searchAdapter.add(items.get(i));
								}
                                // Built from the same items as the adapter, so markers and rows
                                // match one to one.
                                poiList = populatePoints (items);
                                if (map != null) {
                                    loadMapMarkers();
                                }
                            } else {
                                mapView.setVisibility(View.GONE);
                                NoItemAdapter noItemsAdapter = new NoItemAdapter(SearchableActivity.this, R.layout.no_items);
                                noItemsAdapter.add("Ningún Resultado");
                                setListAdapter(noItemsAdapter);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "SearchItems Json", e);
                        }
                    }

                    @Override
                    public void connectionFailed(ConnectionResponse response) {
                        // The list and map are left as they were; only the dialog is closed and
                        // the failure logged.
                        progressDialog.dismiss();
                        Log.e(TAG, "SearchItems connectionFailed");
                    }
                });

        ServerRequestSolver.singleton().request(currentSearchRequest, 0);
    }

    @Override
	public BaseActivitySupport getActivitySupport() {
		return activitySupport;
	}

	public SpiceManager getSpiceManager() {
		return activitySupport.getSpiceManager();
	}

	/**
	 * Get the Zentaro application object
	 * 
	 * @return the Zentaro application object
	 */
	protected ZentaroApplication getZentaroApplication() {
		return (ZentaroApplication) getApplication();
	}

	/**
	 * Only the success path runs, and it never reads its response, so passing null triggers no
	 * dereference; with no SearchManager.QUERY extra the list stays empty and nothing is
	 * requested.
	 */
	public void initApp(Bundle savedInstanceState) {

		// The listener is not registered with any request; it is invoked directly below.
		ConnectionListener listener = new ConnectionListener() {

			@Override
			public void connectionFailed(ConnectionResponse response) {
				Log.e("SplashActivity", "initSettings");

				ACRA.getErrorReporter().putCustomData(
						"Zentaro.SplashActivity.connFail: ",
						response != null ? response.getTextData()
								: "No error description");

			}

			@Override
			public void connectionSucceeded(ConnectionResponse response) {

				searchAdapter = new ItemAdapter(SearchableActivity.this,
						R.layout.list_item);
				setListAdapter(searchAdapter);

				String query = getIntent().getStringExtra(
						SearchManager.QUERY);
				if (query != null)
					doSearch(query);

			}
		};
		listener.connectionSucceeded(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The helper gets onCreate before the superclass does.
		activitySupport.onCreate(this, savedInstanceState);

		super.onCreate(savedInstanceState);
		getListView().setBackgroundResource(R.drawable.app_background);
		getListView().setCacheColorHint(android.R.color.transparent);
		
		// The header goes in before initApp sets any adapter, which older platform versions
		// require for list headers.
		View data = View.inflate(this, R.layout.map_header, null);

        getListView().addHeaderView(data);

		mapView = (MapView) data.findViewById(R.id.location_map);
		// MapView needs its host's lifecycle calls forwarded, starting with onCreate here and
		// continuing in the overrides below.
		mapView.onCreate(savedInstanceState);

        mapView.setVisibility(View.GONE);
		
		map = null;
		setUpMapIfNeeded();

		initApp(savedInstanceState);

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The map header sits at list position 0, so adapter index is the list position minus one;
		// the second result in the list (position 2) is adapter item 1. A tap on the header does
		// nothing.
		if (position < 1)
			return;
		Object o = getListAdapter().getItem(position - 1);

		// Only SearchItem rows open the detail screen; anything else the adapter returns is
		// ignored.
		if (o instanceof SearchItem ) {
			SearchItem item = (SearchItem) o;

            Intent detailIntent = new Intent(this, ItemViewActivity.class);
            // The id is sent as a string and the type as given by the item.
            detailIntent.putExtra(Zentaro.INTENT_EXTRA_ID, String.valueOf(item.getId()));
            detailIntent.putExtra(Zentaro.INTENT_EXTRA_TYPE, item.getType());
            setResult(RESULT_OK, detailIntent);
            startActivity(detailIntent);
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activitySupport.onPause(this);
		// MapView pauses after the activity and its helper.
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Runs the map request again if it has not yet succeeded; once map is set this does
		// nothing.
		setUpMapIfNeeded();
	}
	
	@Override
	protected void onStart() {
		// The helper is started before the superclass and, in onStop, stopped before it.
		activitySupport.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		activitySupport.onStop();
		super.onStop();
	}

	/**
	 * Topbar updates from fragments are accepted but have no effect on this screen.
	 */
	@Override
	public void onTopbarUpdate(String topbarTitle, int actionBarVisibility,
			boolean searchEnabled) {
	}
	
		/**
		 * Builds one point per item in list order, with an empty second field and the pin image
		 * taken from each item's underlying entry; three items give a POIList sized and filled
		 * with three points.
		 */
		public POIList populatePoints(List<SearchItem> itemsList) {
			int size = itemsList.size();

			POIList list = new POIList(size);
			

			for (int i = 0; i < size; i++) {
				SearchItem item = itemsList.get(i);
				
				list.addPOI(item.getName(), "", item.getLatitude(), item.getLongitude(), item.getImage(), item.getId(), item.getItem().getPinImage(), item.getType());
				
			}

			return list;
		}
}
