/*
 * Screen that either replays a stored route or drives live tracking, chosen by the display-mode
 * extra in onCreate. In show mode it reads a route from the main activity's shared list, fills the
 * stats and draws it once the map is ready. In live mode it binds TrackerService, registers itself
 * as the observer through initTrackRoute, and the service's callbacks then update the text views,
 * the chronometer and the map segment by segment. mBound, mTracking and mFirstDraw record the
 * binding, whether tracking runs, and whether the start marker has been placed.
 */
package com.zentaro.tracking;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zentaro.main.R;

import java.util.ArrayList;
import java.util.List;

public class TrackRouteActivity extends AppCompatActivity implements OnMapReadyCallback, TrackRouteObserver
{
	// Service
	private TrackerService mService;
	private boolean mBound = false;
	private boolean mTracking = false;
	/**
	 * False until the live start marker and first camera move are done; startTrackRoute resets it
	 * so a new session places its own start marker.
	 */
	private boolean mFirstDraw = false;
	
	private GoogleMap mMap;
	private Chronometer mChrono;
	/**
	 * Route to draw in show mode; null in live mode, which makes onMapReady enable the my-location
	 * layer instead.
	 */
	private TrackRoute mShowItem = null;
	
	

	private ServiceConnection mConnection = new ServiceConnection()
	{

		// Only after this runs is mService usable; the start and stop actions and most observer
		// callbacks dereference it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to TrackerService, cast the IBinder and get
			// the TrackerService instance
			TrackerService.LocalBinder binder = (TrackerService.LocalBinder) service;
			mService = binder.getTrackServiceInstance();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mBound = false;
		}
	};

	private void showTrackRoute(TrackRoute rt)
	{
		Log.i("TrackRouteActivity", "NAME:" + rt.getName());
		TextView tvDist = (TextView) findViewById(R.id.distance);
		tvDist.setText(rt.getFormatTotalDistance());

		TextView tvTop = (TextView) findViewById(R.id.top_speed);
		tvTop.setText("--");

		TextView tvAvg = (TextView) findViewById(R.id.avg_speed);
		tvAvg.setText(rt.getFormatAvgSpeed());
		
		TextView tvCrono = (TextView) findViewById(R.id.avg_speed);
		tvCrono.setText(rt.getFormatAvgSpeed());
		
		// The chronometer is not started here, so setting its base to now minus the route time
		// makes it show the stored total without ticking.
		mChrono.setBase(SystemClock.elapsedRealtime() - rt.getTotalTime());
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// mShowItem must be set before requesting the map so that onMapReady finds the route to
		// draw.
		mShowItem  = rt;
		mapFragment.getMapAsync(this);
	}

	private void startTrackRoute()
	{
		// Tracking begins only after the service reports it can work; otherwise the user is
		// offered the system location settings. The actual start comes later through
		// onTrackRouteReadyToStart.
		if (mService.isTrackingWorking() == true)
		{
			// Passes this activity as the observer that receives the service callbacks.
			mService.initTrackRoute(this);
			mFirstDraw = false;
			
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
			
			Toast t = Toast.makeText(getBaseContext(), "Initializing Tracking", Toast.LENGTH_LONG);
			t.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 
			  alert.setMessage("GPS seems to be disabled in your device. Enable it?")
			       .setCancelable(false)
			       .setPositiveButton("Enable GPS",new DialogInterface.OnClickListener() 
			  {
			           @Override
			           public void onClick(DialogInterface dialog, int id) 
			           {
			                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			                startActivity(i);
			           }
			       });
			       alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
			  {
			           @Override
			           public void onClick(DialogInterface dialog, int id) 
			           {
			                dialog.cancel();
			           }

			       });
			       AlertDialog al = alert.create();
			       al.show();
		}
	}

	private void stopTrackRoute()
	{
		// Only an initialized route is appended to the shared list, so stopping before
		// initialization keeps nothing.
		if (mService.isInitialized())
			TrackAppMainActivity.getSingleton().getTrackRouteList().add(mService.getTrackRoute());
		mService.stopTrack();
		mChrono.stop();
		mTracking = false;
	}

	public void backAction(View v)
	{
		Log.i("TrackRouteActivity", "back!");
		finish();
	}

	
	public void drawTrackRouteUI(TrackRoute route)
	{
		// Without a map there is nothing to draw; onMapReady calls back here once the map exists.
		if(mMap == null)
			return;
		
		List<TrackWaypoint> waypoints = route.getWaypoints();

		int size = waypoints.size();

		// An empty route has nothing to draw.
		if (size == 0)
			return;
		TrackWaypoint start = waypoints.get(0);

		mMap.addMarker(new MarkerOptions().position(start.getLatLng()).title("START"));
		
		double avgSpeed = route.getAvgSpeed();

		if (size >= 2)
		{
			List<LatLng> points = new ArrayList<LatLng>();
			LatLng last = null;
			// Walks from the last waypoint back, drawing one two-point segment from waypoint i to
			// i-1; the camera centres on the last waypoint at zoom 16 on the first pass.
			for (int i = size-1; i >= 1; i--)
			{
				if(i == size-1)
				{
					com.google.android.gms.maps.CameraUpdate cu_move =
				     com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(waypoints.get(i).getLatLng(),
				    		                      16.0F);
					mMap.animateCamera(cu_move);
				}
				
				points.clear();
				points.add(waypoints.get(i).getLatLng());

				last = waypoints.get(i - 1).getLatLng();

				points.add(last);
				PolylineOptions line = new PolylineOptions();
				line.addAll(points);
				line.width(5.0F);
				
				// Each segment is coloured by the speed at its later waypoint relative to the
				// route average: with an average of 10, speed 5 is green, 10 blue, 14 yellow and
				// 20 red; a zero average draws black.
				if (avgSpeed > 0 && waypoints.get(i).getSpeed() < avgSpeed * 0.6)
					line.color(Color.GREEN);
				else
					if (avgSpeed > 0 && waypoints.get(i).getSpeed() < avgSpeed * 1.1)
						line.color(Color.BLUE);
					else
						if (avgSpeed > 0 && waypoints.get(i).getSpeed() < avgSpeed * 1.5)
							line.color(Color.YELLOW);
						else if (avgSpeed > 0)
							line.color(Color.RED);
						else
							line.color(Color.BLACK);

				mMap.addPolyline(line);
			}

			if (last != null)
			{
				Log.i("TrackRouteActivity", "Marker END " + last + " " + start);
				// The END marker sits on the last waypoint, the same point the loop started from.
				mMap.addMarker(new MarkerOptions().position(waypoints.get(size - 1).getLatLng()).title("END"));
			}
		}		
	}
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_app_route);
		Log.i("TrackRouteActivity", "onCreate");
		
		mChrono = (Chronometer) findViewById(R.id.time);
		
		Intent intent = getIntent();
    	String value = intent.getStringExtra("com.app.jec.trackapp.TRACK_ROUTE_DISPLAY_MODE");
    	// The display-mode extra must be present, since equals is called on it; "SHOW" also needs
    	// a position within the shared list's size.
    	if(value.equals("SHOW"))
    	{
    		int pos = intent.getIntExtra("com.app.jec.trackapp.TRACK_ROUTE_SELECTED", 0);
    		TrackRoute rt = (TrackRoute)TrackAppMainActivity.getSingleton().getTrackRouteList().get(pos);
    		
    		mTracking = false;
			mBound = false;
	
			showTrackRoute(rt);    		
    	}
    	else
    	{
    		mShowItem = null;
    		
    		if (!mBound)
			{
				Intent intentB = new Intent(this, TrackerService.class);
				// Binding is asynchronous; mService stays null until onServiceConnected runs.
				bindService(intentB, mConnection, Context.BIND_AUTO_CREATE);
			}
    	}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// An active session is stopped before the binding is released.
		if(mTracking)
		{
			mService.stopTrack();
			mTracking = false;
		}

		 if (mBound) 
		 {
		     unbindService(mConnection);
		     mBound = false;
		 }
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		mMap = map;
		
		if(mShowItem != null)
			this.drawTrackRouteUI(mShowItem);
		else
			mMap.setMyLocationEnabled(true);
				
		Log.i("MainActivity", "onMapReady");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("TrackRouteActivity", "onResume!");
		// Refreshes the display after returning to the foreground, only while bound and tracking.
		if(mBound && mTracking)
		{
			this.onTrackRouteChange();	
		}
	}

	@Override
	public void onShowDebugInfo(String info)
	{
		Log.i("TrackRouteActivity", "onShowDebugInfo!");
		TextView tv = (TextView) findViewById(R.id.debug);
		tv.setText(info);
	}

	@Override
	public void onSignalChanged()
	{
		int signal = mService.getSignalStrength();
		// -1 means unknown strength; otherwise one bar per unit, e.g. 3 shows "  GPS: |||".
		if(signal == -1)
		{
			TextView tv = (TextView) findViewById(R.id.title_show_gps);
			tv.setText("  GPS: ?");
			
		}
		else
		{
			String str = "  GPS: ";
			for(int i = 0; i < signal; i++)
				str += "|";
			
			TextView tv = (TextView) findViewById(R.id.title_show_gps);
			tv.setText(str);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("TrackRouteActivity", "onStart!");
		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i("TrackRouteActivity", "onStop!");
	}

	@Override
	public void onTrackRouteChange()
	{
		Log.i("TrackRouteActivity", "onTrackRouteChange!");
		TrackRoute rt = mService.getTrackRoute();
		
		// ---------------------------    
		// Show UI
		// ---------------------------    
		TextView tvDist = (TextView) findViewById(R.id.distance);
		tvDist.setText(rt.getFormatTotalDistance());

		TextView tvTop = (TextView) findViewById(R.id.top_speed);
		// The top-speed field shows the latest waypoint's speed here.
		tvTop.setText(rt.getFormatLastSpeed());

		TextView tvAvg = (TextView) findViewById(R.id.avg_speed);
		tvAvg.setText(rt.getFormatAvgSpeed());
		
		// ---------------------------    
		// Draw on MAP
		// ---------------------------    
		if (mMap != null)
		{
			List<TrackWaypoint> waypoints = rt.getWaypoints();

			// The first non-empty update places the START marker and centres the camera on it;
			// mFirstDraw keeps this from repeating.
			if (mFirstDraw == false && !waypoints.isEmpty())
			{
				mFirstDraw = true;
				TrackWaypoint wp = waypoints.get(0);
				mMap.addMarker(new MarkerOptions().position(wp.getLatLng()).title("START"));

				com.google.android.gms.maps.CameraUpdate cu_move =
					     com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(waypoints.get(0).getLatLng(),
					    		                     16.0F);
				mMap.animateCamera(cu_move);
			}

			int size = waypoints.size();

			if (size >= 2)
			{
				List<LatLng> points = new ArrayList<LatLng>();

				// only the last two waypoints form the new segment
				for (int i = size-1; i >= 0; i--)
				{
					if(i == size-1)
					{
						com.google.android.gms.maps.CameraUpdate cu_move =
						     com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(waypoints.get(i).getLatLng(),
						    		                      16.0F);
						mMap.animateCamera(cu_move);
					}
					
					// Only indices size-1 and size-2 are collected, so each call draws just the
					// newest segment and earlier polylines stay on the map; with five waypoints, i
					// = 4 and 3 are added and i = 2 breaks.
					if(i <  (size - 2))
					{
						break;
					}

					points.add(waypoints.get(i).getLatLng());
				}

				

				PolylineOptions line = new PolylineOptions();
				line.addAll(points);
				line.width(5.0F);
				// Live segments are drawn in a single colour, unlike the speed colouring in
				// drawTrackRouteUI.
				line.color(Color.BLUE);

				mMap.addPolyline(line);
			}
			
		}
	}

	@Override
	public void onTrackRouteNewAltitude(double newAltitude)
	{
	}

	@Override
	public void onTrackRouteNewSpeed(double newSpeed)
	{
		Log.i("TrackRouteActivity", "onTrackRouteNewSpeed!");
		
		TrackRoute rt = mService.getTrackRoute();

		TextView tvTop = (TextView) findViewById(R.id.top_speed);
		// Left-justified, at least three characters wide, one decimal, e.g. 12.34 gives "12.3
		// km/h".
		tvTop.setText(String.format("%-3.1f km/h", newSpeed));

		TextView tvAvg = (TextView) findViewById(R.id.avg_speed);
		tvAvg.setText(rt.getFormatAvgSpeed());
	}

	@Override
	public void onTrackRouteReadyToStart()
	{
		Log.i("TrackRouteActivity", "onTrackRouteReadyToStart!");
		
		// starTrack is called here rather than in startTrackRoute, so tracking starts only once
		// the service signals readiness.
		mService.starTrack();
		mTracking = true;
		
		// The service's base time is converted by getEllapsed_ms, which divides nanoseconds by
		// 1,000,000 on API 17 and later, before it becomes the chronometer base.
		mChrono.setBase(TrackWaypoint.getEllapsed_ms(mService.getBaseEllapsedTime()));
		mChrono.start();
		
		Toast t = Toast.makeText(getBaseContext(), "GO!", Toast.LENGTH_SHORT);
		t.show();
	}

	@Override
	public void onTrackRouteWarningCondition()
	{
		Log.i("TrackRouteActivity", "onTrackRouteWarningCondition!");
	}

	public void startAction(View v)
	{
		Log.i("TrackRouteActivity", "start!");
		startTrackRoute();
	}

	public void stopAction(View v)
	{
		Log.i("TrackRouteActivity", "stop!");
		stopTrackRoute();
	}

}
