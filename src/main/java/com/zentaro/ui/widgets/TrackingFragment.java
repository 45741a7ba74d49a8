/*
 * Records a GPS track on a map by binding to a local TrackerService once location permission is
 * granted and acting as that service's TrackRouteObserver. The floating button starts or stops the
 * recording depending on whether the service reports an initialized track. Starting only
 * initializes the route; the service later calls onTrackRouteReadyToStart, which begins tracking
 * and the chronometer. Later observer callbacks refresh the labels and extend the map polyline.
 * The mBound, mTracking and mFirstDraw flags are shared by the binding callbacks, the lifecycle
 * methods and the observer callbacks, and the MapView's lifecycle is forwarded from the matching
 * fragment methods. Stopping returns the service's route, which is saved as a JSON file in the
 * app's external files folder if it has at least two waypoints and the user names it.
 */
package com.zentaro.ui.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.Category;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.tracking.TrackRoute;
import com.zentaro.tracking.TrackRouteObserver;
import com.zentaro.tracking.TrackWaypoint;
import com.zentaro.tracking.TrackerService;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.Util;
import com.zentaro.ui.fragments.CategoryBaseFragment;
import com.zentaro.ui.fragments.TrackListView;
import com.zentaro.utils.ActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
* GPS Tracking
*
*/
public class TrackingFragment extends CategoryBaseFragment implements OnMapReadyCallback, TrackRouteObserver {
	private static String TAG = "TrackingFragment";
	/**
	 * Returned by getPermissions for the base fragment; onMapReady builds its own array with the
	 * same single permission.
	 */
	static final String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
	
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onDestroy; it
	 * guards against binding twice and against unbinding when not bound.
	 */
	private boolean mBound = false;
	private boolean mStarted = false;
	/**
	 * Set in onTrackRouteReadyToStart and cleared by stopTrackRoute or onDestroy; it drives the
	 * blinking record indicator, the refresh in onResume and whether onDestroy stops the service.
	 */
	private boolean mTracking = false;
	/**
	 * Cleared by startTrackRoute so the first route change of each new track adds its own START
	 * marker and centers the camera.
	 */
	private boolean mFirstDraw=false;
	private TrackerService mService;
	private TrackRoute mShowItem=null;
	
	private View fragmentView, vMessage;
	private FloatingActionButton fabRecord;
	private TextView tvTopSpeed, tvTopSpeedLabel, tvAvgSpeed, tvAvgSpeedLabel, tvAltitude, tvAltitudeLabel, tvDistance, tvDistanceLabel, tvGPS, tvDebug, tvMessage;
	private TextView tvTimeLabel;
	private Chronometer mChrono;
	private ImageView ivRec, ivGPSLevel;
	private Animation animRecBlink;
	
	private MapView mapView;
	private GoogleMap mMap;
	
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the TrackerService instance
            TrackerService.LocalBinder binder = (TrackerService.LocalBinder) service;
            mService = binder.getTrackServiceInstance();
            mBound = true;
            // Refreshes the button immediately so it shows stop if the bound service already holds
            // an initialized track.
            updateFabButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    
	/**
	 * Android returns null here when shared external storage is unavailable.
	 */
	public static File getStorageFolder(Activity parent){
		return parent.getExternalFilesDir(null);
	}
	
    private void initMap(Bundle savedInstanceState){
		mapView = (MapView) fragmentView.findViewById(R.id.location_map);
	    // The MapView must get onCreate with the saved state before getMapAsync; onMapReady is
	    // then called back asynchronously.
	    mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
    }

	/**
	 * Reads a JSON file in the format written by saveTrack back into a TrackRoute; Jackson read
	 * and parse failures surface as IOException.
	 */
	public static TrackRoute loadTrack(File item) throws IOException{
		Log.d(TAG, "restore from: "+item);
		FileInputStream fis = new FileInputStream(item);
		try{
			TrackRoute ret=new ObjectMapper().readValue(item, TrackRoute.class);
			return ret;
		}finally{
			fis.close();
		}
	}
	
	public static CategoryBaseFragment newInstance(String parentId,String id, Category category){
		TrackingFragment ret= new TrackingFragment();
		// The left button type and disabled refresh are set before initialize stores the parent
		// id, id and category.
		ret.setLeftButtonType(3);
		ret.setRefreshEnabled(false);
		initialize(ret, parentId, id, category);
		return ret;
	}
	
	public static void saveTrack(File basePath, TrackRoute route) throws IOException{
		// Slashes and backslashes in the name become underscores and the current millis keep names
		// unique, e.g. name "Run/1" at 1700000000000 gives "Run_1_1700000000000.json"; a null name
		// becomes "null".
		String filename = String.valueOf(route.getName()).replace('/', '_').replace('\\', '_')+"_"+System.currentTimeMillis()+".json";
		Log.d(TAG, "save on: "+filename);
		File fos = new File(basePath, filename);
		FileOutputStream fis= new FileOutputStream(fos);
		new ObjectMapper().writeValue(fis, route);
		fis.flush();
		fis.close();
	}
	
    /**
     * Configures the map UI and initializes the maps API.
     */
    private void setUpMap() {
        // The built-in zoom buttons are turned off; a failure in MapsInitializer is only logged,
        // so the map keeps running without it.
        mMap.getUiSettings().setZoomControlsEnabled(false);
		try{
			MapsInitializer.initialize(getActivity());
		}catch(Exception e){
			Log.e(TAG, "MapsInitializer",e);
		}
    }
    
	/**
	 * Needs a bound service that reports tracking as working; otherwise, including before the bind
	 * completes, the user gets an alert whose OK opens the system location settings.
	 */
	private void startTrackRoute(){
		
		if (mService!=null&&mService.isTrackingWorking()){
			// Registers this fragment as the observer; recording itself waits for
			// onTrackRouteReadyToStart.
			mService.initTrackRoute(this);
			mFirstDraw=false;
			Toast.makeText(getContext(), "Initializing Tracking", Toast.LENGTH_LONG).show();
			// Removes the marker and polylines of any previous track, which is why mFirstDraw is
			// reset just before.
			mMap.clear();
			updateFabButton();

		}else{
            Util.showAlert(getActivity(), 
 					ResourceHelper.singleton().getI18nString("warningMessageKey"), 
					ResourceHelper.singleton().getI18nString("activateGPSKey"), 
					ResourceHelper.singleton().getI18nString("cancelKey"), 
					ResourceHelper.singleton().getI18nString("okKey"), 
					new ActionListener() {
						
						@Override
						public void actionPerformed() {
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							getActivity().startActivity(intent);
							
						}
						
						@Override
						public void actionCanceled(){
							
						}
					});
		}
	}
	/**
	 * Reached only from stopAction, which the button calls when mService is non-null and
	 * initialized; it returns the route the service recorded.
	 */
	private TrackRoute stopTrackRoute(){
		mService.stopTrack();
		mChrono.stop();
		mTracking=false;
		return mService.getTrackRoute();
	}
	/**
	 * The icon and tint follow the service's isInitialized state rather than mTracking, so stop
	 * already shows in the gap between initTrackRoute and the ready callback, while the blinking
	 * indicator follows mTracking.
	 */
	private void updateFabButton(){
		FontAwesomeIcons icn=FontAwesomeIcons.fa_play;
		int color= ResourceHelper.parseColor("78AB46");
		
		if (mService!=null && mService.isInitialized()){
			icn=FontAwesomeIcons.fa_stop;
			color= ResourceHelper.parseColor("0xff0000");
		}
	
		fabRecord.setImageDrawable(
				new IconDrawable(getActivity(), icn).color(Color.WHITE).actionBarSize()
			);
		fabRecord.setBackgroundTintList(ColorStateList.valueOf(color));
		
		// Update recording indicator.
		if (mTracking){
			ivRec.setVisibility(View.VISIBLE);
			ivRec.startAnimation(animRecBlink);
		}else{
			animRecBlink.cancel();
			ivRec.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void customAction() {
		listTracks();
	}
	
	@Override
	public String getCustomIcon() {
		return "topbar_menu";
	}
	
	@Override
	public String[] getPermissions() {
		return locationPermissions;
	}
	
	public File getStorageFolder(){
		return getStorageFolder(getActivity());
	}
	
	public void listTracks(){
		// Builds the list from the files in the storage folder and swaps in a TrackListView for
		// the same category.
		TrackListView tlv=TrackListView.newInstance(TrackRoute.getTrackRouteList(getStorageFolder()), getCategory());
    	BaseClickListener.changeFragment(tlv, getActivity(), null, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		fragmentView = inflater.inflate(R.layout.activity_track_route,container, false);

		fabRecord = (FloatingActionButton)fragmentView.findViewById(R.id.fab);
		// This tint is only initial; updateFabButton below replaces it with the play or stop
		// color.
		fabRecord.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper.singleton().getColorResource("offline_floatingAction_bg_color")));
		fabRecord.setRippleColor(Color.TRANSPARENT);
		fabRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The choice is made from the service state at click time, so the same button
            	// toggles between start and stop.
            	if (mService!=null&&mService.isInitialized()){
            		stopAction(v);
            	}else{
            		startAction(v);
            	}
            }
        });
		
		tvDistance=(TextView)fragmentView.findViewById(R.id.distance);
		tvDistanceLabel =(TextView)fragmentView.findViewById(R.id.distance_label);
		tvTopSpeed=(TextView)fragmentView.findViewById(R.id.top_speed);
		tvTopSpeedLabel=(TextView)fragmentView.findViewById(R.id.top_speed_label);
		tvAvgSpeed=(TextView)fragmentView.findViewById(R.id.avg_speed);
		tvAvgSpeedLabel=(TextView)fragmentView.findViewById(R.id.avg_speed_label);
		tvAltitude=(TextView)fragmentView.findViewById(R.id.tvAltitude);
		tvAltitudeLabel=(TextView)fragmentView.findViewById(R.id.tvAltitudeLabel);
		ivGPSLevel=(ImageView)fragmentView.findViewById(R.id.ivGPS);
		ivGPSLevel.setImageResource(R.drawable.my_ski_gps_no_signal);
		tvGPS=(TextView)fragmentView.findViewById(R.id.title_show_gps);
		tvTimeLabel=(TextView)fragmentView.findViewById(R.id.time_label);
		tvDebug=(TextView)fragmentView.findViewById(R.id.debug);
		mChrono=(Chronometer)fragmentView.findViewById(R.id.time);
		ivRec=(ImageView)fragmentView.findViewById(R.id.ivTrackingStatus);
		// A single animation instance is reused for every start and cancel of the record blink.
		animRecBlink=AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
		
		updateFabButton();
		initMap(savedInstanceState);

	    tvMessage = (TextView)fragmentView.findViewById(R.id.tvMessage);
	    vMessage = (View)fragmentView.findViewById(R.id.vMessage);

	    // Show warning message?
	    String warning = getCategory().getI18Text("warning");
	    // The warning banner appears only when the category supplies non-empty warning text;
	    // otherwise vMessage keeps its layout visibility.
	    if (warning!=null && warning.length()>0){
	    	tvMessage.setText(warning);
	    	vMessage.setVisibility(View.VISIBLE);
	    }

		return fragmentView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the service's recording so it does not continue after this fragment is gone.
		if (mTracking){
			mService.stopTrack();
			mTracking=false;
		}
	    if (mBound) {
	        // Unbinds through the application context, the same context the bind in onMapReady
	        // used.
	        getActivity().getApplicationContext().unbindService(mConnection);
	        mBound = false;
	    }
	    if (mapView!=null){
			mapView.onDestroy();
	    }
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView!=null){
		    mapView.onLowMemory();
		}
	}
	
    /**
     * Called when the map is ready. Requests the location permission; once granted, enables
     * the location layer and binds the tracking service.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

	    final String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
	    final int permissionCode = 1000;
	    
	    // The permission code identifies this request in the result handled by
	    // BaseActivitySupport.
	    BaseActivitySupport.requestPermission(getActivity(), permissions, permissionCode, new ActionListener() {
			@Override
			public void actionCanceled() {
				Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("activateGPSKey"));
			}
			
			@Override
			public void actionPerformed() {
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
		        mMap.setMyLocationEnabled(true);  // Only called once the location permission has been granted.
		        
		        // Lanzar servicio de tracking
				if (!mBound){
					// Binding is skipped when already bound, and BIND_AUTO_CREATE creates the
					// service if it is not running.
					Intent mIntent=new Intent(getContext(), TrackerService.class);
					getActivity().getApplicationContext().bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
				}
			}
	    });
    	
        // Runs right after the request is issued, regardless of how the permission result turns
        // out.
        setUpMap();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (mapView!=null){
    		mapView.onPause();
    	}
    }
    
    @Override
    public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume!");
		// On return, the statistics and the latest segment are redrawn from the route held by the
		// service.
		if (mBound&&mTracking){
			onTrackRouteChange(); // Update view for resumed tracks.
		}
		 if (mapView!=null){
			 mapView.onResume();
		 }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onShowDebugInfo(String debugInfo) {
		Log.d(TAG, "onShowDebugInfo: "+debugInfo);
		tvDebug.setText(debugInfo);
	}
	
	@Override
	public void onSignalChanged() {
		int sig=mService.getSignalStrength();
		// Signal levels map to icons as 0 or -1 to no signal, 1 and 2 to their own levels, and 3
		// to 5 to the top level; any other value leaves the icon unchanged.
		switch(sig){
		case 0:
		case -1:
			ivGPSLevel.setImageResource(R.drawable.my_ski_gps_no_signal);
			break;
		case 1:
			ivGPSLevel.setImageResource(R.drawable.my_ski_gps_level_1);
			break;
		case 2:
			ivGPSLevel.setImageResource(R.drawable.my_ski_gps_level_2);
			break;
		case 3:
		case 4:
		case 5:
			ivGPSLevel.setImageResource(R.drawable.my_ski_gps_level_3);
			break;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onTrackRouteChange() {
		TrackRoute route=mService.getTrackRoute();
		updateTrackInfo(route);
		
	    if (mMap != null) {
	    	CameraUpdate camera;
	    	final float zoom=15;
	    	
	    	List<TrackWaypoint> waypoints = route.getWaypoints();
	    	
	    	// The first call reads waypoint 0, so the route must hold at least one waypoint by
	    	// then.
	    	if (!mFirstDraw){
	    		mFirstDraw=true;
    		    // Add a marker in first place.
	    		TrackWaypoint wp0=waypoints.get(0);
	    		MarkerOptions marker = new MarkerOptions().position(wp0.getLatLng()).title("START");
	    	    mMap.addMarker(marker);
    		    // Move camera to first place.
    		    camera = CameraUpdateFactory.newLatLngZoom(waypoints.get(0).getLatLng(), zoom);
    		    mMap.animateCamera(camera);
	    	}

	    	// Draw last 2 points.
	    	int N=waypoints.size();
	    	if (N>1){
		    	ArrayList<LatLng> points=new ArrayList<LatLng>();
		    	for(int i=N-1; i>=0 && i>=(N-2);i--){
		    		if (i==(N-1)){
			    		camera = CameraUpdateFactory.newLatLngZoom(waypoints.get(i).getLatLng(), zoom);
			    		mMap.animateCamera(camera);
		    		}
		    		points.add(waypoints.get(i).getLatLng());
		    	}
		    	
				PolylineOptions lineOptions;
		    	lineOptions = new PolylineOptions();
		    	lineOptions.addAll(points);
		    	lineOptions.width(8.0F);
		    	lineOptions.color(Color.BLUE);
		        mMap.addPolyline(lineOptions);
	    	}
	    }

	}
	@Override
	public void onTrackRouteNewAltitude(double altitude) {
		Log.i(TAG, "onTrackRouteNewAltitude!");
		String text;
		TrackRoute route=mService.getTrackRoute();
		text=String.format("%-3.1f m",altitude);
		tvAltitude.setText(text);
		
	}
	@Override
	public void onTrackRouteNewSpeed(double speed) {
		String text=TrackRoute.formatNumber(speed,1)+" km/h";
		Log.d(TAG, "onTrackRouteNewSpeed: "+ text);
		TrackRoute route=mService.getTrackRoute();
		
		tvTopSpeed.setText(route.getFormatTopSpeed());
		tvAvgSpeed.setText(route.getFormatAvgSpeed());

	}
	@Override
	public void onTrackRouteReadyToStart() {
		Log.i(TAG, "onTrackRouteReadyToStart!");
		// The service begins recording here, after initTrackRoute was called in startTrackRoute.
		mService.starTrack();
		mTracking=true;
		updateFabButton();

		// The chronometer base comes from the service's base elapsed time, so the shown duration
		// counts from the service's start rather than from this callback.
		mChrono.setBase(TrackWaypoint.getEllapsed_ms(mService.getBaseEllapsedTime()));
		mChrono.start();

		Toast.makeText(getContext(), "GO!", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onTrackRouteWarningCondition() {
		Log.i(TAG, "onTrackRouteWarningCondition!");
	}
	
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
	
	public void startAction(View v){
		Log.i(TAG, "start!");
		startTrackRoute();
	}
	/**
	 * A route with fewer than two waypoints is never saved and produces an info message instead.
	 */
	public void stopAction(View v){
		Log.i(TAG, "stop!");
		final TrackRoute route=stopTrackRoute();
		
		updateFabButton();
		
		if (route!=null && route.getWaypoints()!=null && route.getWaypoints().size()>1){   // Show input 
				
			    Util.showInput(getActivity(),
			    		getCategory().getI18Text("widget_gps_app_message_savetrack"), "", 
			    		getCategory().getI18Text("widget_gps_app_message_nametrack"), 
			    		new Util.InputListener() {
							
							@Override
							public void inputSucess(String name) {
								// The route is captured in the listener, so it is named and
								// written after the dialog closes even though tracking has already
								// stopped.
								route.setName(name);
								try{
									File storage=getStorageFolder();
									saveTrack(storage, route);
									Toast.makeText(getActivity(), "Track Saved", Toast.LENGTH_SHORT).show();
								}catch(IOException iox){
									Log.e(TAG, "save Track:", iox);
									Toast.makeText(getActivity(), "Error Track not save!", Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void inputCancelled() {
								Toast.makeText(getActivity(), "Track Cancelled!", Toast.LENGTH_SHORT).show();
							}
						});
		}else{
			    
				Util.showInfo(getActivity(),
			    		getCategory().getI18Text("widget_gps_warning_data_nosaved")
			    	);
		}
	}
	
	/**
	 * Copies the route's formatted distance, speeds and altitude into the labels, then
	 * resynchronizes the chronometer with the service.
	 */
	public void updateTrackInfo(TrackRoute route){
		String text=route.getFormatTopSpeed();
		Log.d(TAG, "onTrackRouteChange: "+text);
		tvDistance.setText(route.getFormatTotalDistance());
		tvTopSpeed.setText(text);
		tvAvgSpeed.setText(route.getFormatAvgSpeed());
		tvAltitude.setText(route.getFormatLastAltitude());
		
		long base=mChrono.getBase();
		long ellapsed = TrackWaypoint.getEllapsed_ms(mService.getBaseEllapsedTime());
		// Only a base more than 500 ms later than the service-derived one is corrected, e.g. base
		// 10900 against 10000 differs by 900 and is reset, while an earlier base is left
		// unchanged.
		if (base-ellapsed > 500){
			mChrono.setBase(ellapsed);
			// The chronometer restarts only while the service reports tracking as working.
			if (mService.isTrackingWorking()){
				mChrono.start();
			}
		}
	}
	
	@Override
	public void updateView() {
		super.updateView();
		// The labels are set only once the view exists, since the TextView fields are assigned in
		// onCreateView.
		if (isViewReady()){
			tvGPS.setText(getCategory().getI18Text("widget_gps_text_gpsLevelKey"));
			tvTimeLabel.setText(getCategory().getI18Text("widget_gps_text_timeTrackedKey"));
			tvTopSpeedLabel.setText(getCategory().getI18Text("widget_gps_text_topSpeedKey"));
			tvAvgSpeedLabel.setText(getCategory().getI18Text("widget_gps_text_avgSpeedKey"));
			tvAltitudeLabel.setText(getCategory().getI18Text("widget_gps_text_currentAltitudeKey"));
		}
	}
}
