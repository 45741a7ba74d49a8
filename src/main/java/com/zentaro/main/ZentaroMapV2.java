/*
 * Shows a Google map for a point or a list of points passed in the starting intent, places one
 * marker per point and frames the camera around them. onResume asks the map fragment for its map
 * asynchronously; when the map arrives, setUpMap reads the intent extras, enables the location
 * layer if permitted, installs the popup adapter, builds a MapWithIconsLoader to add markers and
 * moves the camera. Tapping a marker's info window offers a route through an external navigation
 * app or opens ItemViewActivity for that point. The static helpers compute bounds, span in meters
 * and zoom level so other screens can reuse them.
 */
package com.zentaro.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentaro.ui.MapElement;
import com.zentaro.ui.MapWithIconsLoader;
import com.zentaro.ui.PopupAdapter;
import com.zentaro.ui.Util;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.POI;
import com.zentaro.utils.POIList;

import java.util.Hashtable;

import org.acra.ACRA;

public class ZentaroMapV2 extends FragmentActivity {
	public final static String TAG = "SpotlioMapV2";
	
	/**
	 * Minimum spans in meters for zoomLevel; setUpMap falls back to the literal 800, the same
	 * value as ZOOM_DISTANCE_FULL_MAP.
	 */
	public final static int ZOOM_DISTANCE_FULL_MAP = 800;
	public final static int ZOOM_DISTANCE_ITEM_ICON = 4000;
	
	/**
	 * Assigned only at the end of setUpMap; setUpMapIfNeeded treats a non-null value as already
	 * set up.
	 */
	private GoogleMap mMap;
	
	PopupAdapter popupAdapter;
	BaseActivitySupport activitySupport = new BaseActivitySupport();
	private MapWithIconsLoader mapLoader;

	public static LatLngBounds calculateBounds(POIList pois) {
		// Extremes start inverted, so the first valid point replaces all four.
		double minLon = 180;
		double minLat = 90;
	    double maxLon = -180;
	    double maxLat = -90;
	    if (pois!=null) {
		    for (POI poi : pois.getPois()) {
		    	// Points failing isValid take no part in the box.
		    	if (isValid(poi.lat, poi.lon)) {
				    Log.d(TAG, "Poi:"+poi.lat+" , "+poi.lon);
				    minLon = Math.min(poi.lon, minLon);
			    	minLat = Math.min(poi.lat, minLat);
			        maxLon = Math.max(poi.lon, maxLon);
			        maxLat = Math.max(poi.lat, maxLat);
		    	}
			}
	    }
	    // With no valid point, min stays above max; all four collapse to zero, giving a zero-size
	    // box at 0,0 with no margin.
	    if(minLat > maxLat || minLon > maxLon) {
	    	//Impossible
	    	minLon = minLat = maxLon = maxLat = 0;
	    }
	    // Add margins
	    double latDiff = (maxLat - minLat) *1.2;
	    // Each side gets 1.2 times the span: latitudes 10 and 20 give a margin of 12, so south
	    // becomes -2 and north 32, before clamping to ±90 and ±180.
	    double lonDiff = (maxLon - minLon) *1.2;
	    minLat = minLat - latDiff;
	    LatLngBounds bound = null;
    	try {
		    Log.d(TAG, "SouthWest:"+Math.max(minLat, -90)+" , "+Math.max(minLon - lonDiff, -180));
		    Log.d(TAG, "NorthEast:"+Math.min(maxLat + latDiff, 90)+" , "+Math.min(maxLon + lonDiff, 180));
        	bound = new LatLngBounds(
        			new LatLng(Math.max(minLat, -90), Math.max(minLon - lonDiff, -180)), 
        			new LatLng(Math.min(maxLat + latDiff, 90), Math.min(maxLon + lonDiff, 180)));
    	} catch(Exception ex) {
    		// If LatLngBounds rejects the corners, the exception is logged and null is returned.
    		Log.e(TAG,"LatLngBound",ex);
    	}
	    return bound;
	}
	
	/**
	 * Measures the west edge north to south and the south edge west to east in meters with
	 * distanceBetween, which writes each distance into slot 0, and returns the larger.
	 */
	public static double calculateDistance(LatLngBounds bound) {
		float results[] = new float[1];
		android.location.Location.distanceBetween(
				bound.southwest.latitude, bound.southwest.longitude,
				bound.northeast.latitude, bound.southwest.longitude,
				results);
		float results2[] = new float[1];
		android.location.Location.distanceBetween(
				bound.southwest.latitude, bound.southwest.longitude, 
				bound.southwest.latitude, bound.northeast.longitude,
				results2);
		return Math.max(results[0], results2[0]);
	}
	/**
	 * Rejects NaN, out-of-range values, and points within one degree of 0,0 on both axes: (0.5,
	 * 0.5) fails, while (0.5, 2) passes.
	 */
	private static boolean isValid(double lat, double lng) {
		if (Double.isNaN(lat) || Double.isNaN(lng))
			return false;
		if (lng > 180.0 || lng < -180.0 || lat > 90.0 || lat < -90.0) 
			return false;
		if (Math.abs(lng)<1 && Math.abs(lat)<1) 
			return false;
		return true;
	}

	/**
	 * Start a navigation route to the position.
	 * 
	 * @param context the context
	 * @param pos the destination
	 */
	public static void navigateTo(final Context context, LatLng pos) {
		 double lng = pos.longitude;
		 double lat = pos.latitude;
		 // Produces a URI such as google.navigation:q=46.5,7.9, with latitude first.
		 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+lat+","+lng));
		
		 try {
			 context.startActivity(intent);
		 } catch(ActivityNotFoundException ex) {
				 Util.showAlert(context, "", ResourceHelper.singleton().getI18nString("app_message_error_googlemaps_app"), 
						 ResourceHelper.singleton().optI18nString("cancelKey"), ResourceHelper.singleton().optI18nString("OkBtnKey"),
						 new ActionListener() {
					
					// Opens the Google Maps store page through a market URI; actionCanceled leaves
					// the alert with no further action.
					public void actionPerformed() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
						context.startActivity(intent);
					}
					
					public void actionCanceled() {
					}
				});
		 }
	}
	
	/**
	 * The default setup installs the popup adapter.
	 */
	private void setUpMap(GoogleMap mMap) {
		setUpMap(mMap, true);
	}

	/**
	 * Configures the map: location layer, popup adapter, markers from the intent's POIs
	 * and the camera position.
	 */
	private void setUpMap(GoogleMap mMap, boolean addPopupAdapter) {
		
	    // Extract objects from intent
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    double lat = extras.getDouble("lat");
	    double lng = extras.getDouble("lon");
	    // A missing zoomDistance extra reads as 0 and is replaced by 800 meters; missing lat or
	    // lon read as 0.0.
	    Integer zoomDistance = extras.getInt("zoomDistance");
	    if (zoomDistance == null || zoomDistance == 0)
	    	zoomDistance = 800; 
	    POIList pois = POIList.getExtra(intent);
	    
	    // setMyLocationEnabled throws SecurityException without the location permission, so it is
	    // enabled only when the permission is held.
	    if (BaseActivitySupport.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	        mMap.setMyLocationEnabled(true);
	    }
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(true);
		
	    // Add popup event
	    if (addPopupAdapter) {
		    popupAdapter = new PopupAdapter(this, getLayoutInflater());
		    mMap.setInfoWindowAdapter(popupAdapter);
		    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				public void onInfoWindowClick(Marker marker) {
					showDetailsOrGoQuestion(marker);
				}
			});
			
	    }

	    // Add markers
	    initIconsLoader(mMap, lat, lng, pois, popupAdapter);
	    // initIconsLoader must run first, because loadMarkers is called on the mapLoader field
	    // that it assigns.
	    mapLoader.loadMarkers(this, false);
    	// A null MapView means that if moveCamera throws IllegalStateException, the camera is left
    	// unmoved and the exception is only logged.
    	setupMapZoom(mMap, null, lat, lng, pois, zoomDistance);
    	this.mMap = mMap;
	}

	/**
	 * Init the map if necessary.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			try {
				 
				// A missing R.id.map fragment gives null here; the resulting NullPointerException
				// is caught below and shown as a toast.
				SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	    		smf.getMapAsync(new OnMapReadyCallback() {
					
					public void onMapReady(GoogleMap map) {
				        if (map != null) {
							setUpMap(map);
				        } else {
				        	Toast.makeText(getApplicationContext(), "Map problem",	Toast.LENGTH_SHORT).show();
				        	Log.e(TAG, "Unable to create maps mMap == null");
				        }
				        
				}
			});
			}
			catch (Exception ex) {
				// Catches only failures in the lookup and registration; exceptions inside
				// onMapReady happen later, outside this try.
				Toast.makeText(getApplicationContext(), "Map exception", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "setUpMap", ex);
			}
		}
	}

	/**
	 * Returns marker key to MapElement, keyed by marker.getId(). It is empty when pois is null.
	 */
	public static Hashtable<String, MapElement> setupMapWithPois(GoogleMap mMap, double lat, double lng, 
			POIList pois, MapWithIconsLoader mapLoader, boolean addTitle) {
		// Marker ids map to a MapElement holding the POI's id as a string, its type and its logo.
		// With a null list, nothing is cleared or added and the result is empty; otherwise the map
		// is cleared first. mapLoader must be non-null whenever pois is non-null.
		Hashtable<String, MapElement> poiToId = new Hashtable<String, MapElement>();
		if (pois != null) {
	    	mMap.clear();
	        for (POI poi : pois.getPois()) {
	          MarkerOptions mo = new MarkerOptions().position(
        		 new LatLng(poi.lat, poi.lon));
		          if (addTitle)
		        	  mo.title(poi.name)
		        	  .snippet(poi.snipped);
	          // Custom icons are applied only when the loader enables them and the POI names a
	          // non-empty icon; an unloaded icon is logged and the default marker is kept.
	          if (mapLoader.isLoadCustomIcons() && poi.icon!=null && poi.icon.length()>0) {
	        	  com.google.android.gms.maps.model.BitmapDescriptor icon = mapLoader.getIcon(poi.icon);
	        	  if (icon != null)
	        		mo.icon(icon);
	        	  else
	        		Log.e(TAG, "Icon not loadded !!: "+poi.icon);
	          }
	          Marker marker = mMap.addMarker(mo);
	          MapElement maElement = new MapElement();
	          maElement.id = Integer.toString(poi.id);
	          maElement.type = poi.type;
	          maElement.logo = poi.logo;
	          poiToId.put(marker.getId(), maElement);
	        }
        
	    }
		return poiToId;
	}
	
    /**
     * A list frames the centre of its padded bounds, while a null list frames the given point with
     * a span of 0. The span is raised to at least zoomDistance: a 5000 m span with zoomDistance
     * 800 stays 5000, which gives zoom 14. A list with no valid points centres on 0,0.
     */
    public static void setupMapZoom(final GoogleMap mMap, final MapView mapView, double lat, double lng, POIList pois, int zoomDistance) {
        double distance = 0;
	    LatLng latlng;
    	if (pois !=null) {
	        Log.d(TAG, pois.toString());
	        LatLngBounds bounds = calculateBounds(pois);
	        latlng = bounds.getCenter();
	        distance = calculateDistance(bounds);
	    } else
	    	latlng = new LatLng(lat, lng);
    	
        distance = Math.max(distance, zoomDistance);
	    //select the zoom level that give a distance > then distance, max 21
	    final byte zoom = zoomLevel(distance); //max zoom is 21
        try {
        	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
        } catch(IllegalStateException ex) {
        	// If a MapView is supplied, the same move is retried once on its next global layout
        	// pass.
        	Log.e(TAG, "setupMapZoom: moveCamera",ex);
        	if (mapView!=null) {
	        	if (mapView.getViewTreeObserver().isAlive()) {

	        		// Final copies of latlng and zoom let the anonymous listener capture them.
	        		final LatLng latlngCopy = latlng;
	        		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
	        			@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {
							// The listener removes itself before moving, so it fires only once;
							// removeGlobalOnLayoutListener is the name before API 16.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngCopy, zoom));
						}
					});
	        	}
        	} else {
        		Log.d(TAG, "setupMapZoom: mapView null");
        	}
        }
    }

	/**
	 * Uses this activity's popupAdapter to map the marker back to its point.
	 */
	public void showDetailsOrGoQuestion(Marker marker) {
		showDetailsOrGoQuestion(marker, popupAdapter, this);
	}

	/**
	 * Offers three choices: a route to the marker through navigateTo, details through
	 * ItemViewActivity using the id and optional type that popupAdapter stores for the marker id,
	 * or cancel. Without an adapter or a matching element, the details button does nothing.
	 */
	public static void showDetailsOrGoQuestion(final Marker marker, final PopupAdapter popupAdapter, final Context context) {
		final LatLng pos = marker.getPosition();
		new AlertDialog.Builder(context)
		    .setTitle("")
		    .setCancelable(true)
		    .setMessage(ResourceHelper.singleton().getI18nString("routeQuestionKey"))      
		    .setPositiveButton(ResourceHelper.singleton().getI18nString("howToGetThereKey"), new DialogInterface.OnClickListener(){

		       public void onClick(DialogInterface dialog, int which) {
		    	   navigateTo(context, pos);
		       }
		    })
		    .setNeutralButton(ResourceHelper.singleton().getI18nString("viewDetailsKey"), new DialogInterface.OnClickListener(){
			 
			       public void onClick(DialogInterface dialog, int which) {
			    	   String poiId = null;
			    	   String type = null;
			    	   if (marker.getId()!=null && popupAdapter!=null) {
			    		   MapElement element = popupAdapter.getMapElement(marker.getId());
			    		   if (element!=null) {
			    			poiId = element.id;
			    			type = element.type;
			    		   }
			    	   }
						if (poiId!=null) {
							Intent detailsIntent = new Intent(context, ItemViewActivity.class);
							detailsIntent.putExtra("id", poiId);
							if (type!=null)
								detailsIntent.putExtra("type", type);
							try {
								context.startActivity(detailsIntent);
							} 
							catch (ActivityNotFoundException ex) {
								// If ItemViewActivity cannot be started, an info message is shown
								// instead of the exception propagating.
								String message = ResourceHelper.singleton().getI18nString("app_message_error_googlemaps_app")+ 
										" https://play.google.com/store/apps/details?id=com.google.android.apps.maps ";
								Util.showInfo(context, message);
							}
						}
			       }
			    })
		    .setNegativeButton(ResourceHelper.singleton().getI18nString("cancelKey"), null)
		    .show();
	}

	public static byte zoomLevel(double distance) {
	    // Google maps zoom level is clamped between 1 and 21
		byte zoom = 21;
		// Earth's circumference in meters divided by the distance, as a power of two
		Log.i("Astrology", "result: " + (Math.log((40075004 / distance))/Math.log(2) + 1));
		// Computes round(log2(40075004 / distance) + 1): 800 m gives 40075004 / 800 ≈ 50094, log2
		// ≈ 15.61, plus 1 ≈ 16.61, so zoom 17. For distances of at least one meter the value is at
		// most 26, so the byte cast keeps it before clamping to 1..21.
		zoom = (byte)Math.round((Math.log(40075004 / distance))/Math.log(2) + 1);
		if (zoom > 21) zoom = 21;
		if (zoom < 1) zoom = 1;
		return zoom;
	}
	
	/**
	 * Null until the map arrives and setUpMap runs.
	 */
	public MapWithIconsLoader getIconsLoader() {
		return mapLoader;
	}
	
	public com.octo.android.robospice.SpiceManager getSpiceManager() {
		return activitySupport.getSpiceManager();
	}
	/**
	 * Each call replaces the previous loader.
	 */
	public void initIconsLoader(GoogleMap mMap, double lat, double lng, POIList pois, PopupAdapter popupAdapter) {
		mapLoader = new MapWithIconsLoader(mMap, lat, lng, pois, popupAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Adds a crash-report entry keyed by the current time with an empty value, so each
		// creation of this screen adds a new key.
		ACRA.getErrorReporter().putCustomData("SpotMap: "+System.currentTimeMillis(), "");
		super.onCreate(savedInstanceState);
		activitySupport.onCreate(this, savedInstanceState);
		setContentView(R.layout.map);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader exists only if the map became ready, hence the null check.
		if (getIconsLoader()!=null)
			getIconsLoader().onDestroy(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		activitySupport.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; once mMap is set, it does nothing.
		setUpMapIfNeeded();
		activitySupport.onResume(this);
	}

	@Override
	protected void onStart() {
		// The support helper runs before super.onStart here, and before super.onStop on the way
		// down.
		activitySupport.onStart(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		activitySupport.onStop();
		super.onStop();
	}
}
