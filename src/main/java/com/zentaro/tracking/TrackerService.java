package com.zentaro.tracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that records a GPS track. initTrackRoute listens to the GPS; the first fix good
 * enough tells the observer onTrackRouteReadyToStart, which calls starTrack. From then on every
 * good fix becomes a TrackWaypoint: distance, speed (km/h), altitude and time are added to the
 * route and the observer is told. stopTrack ends the recording.
 */
public class TrackerService extends Service implements LocationListener
{
	private static final String TAG = "TrackerService";
	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_M = 0;
	private static final int SPEED_HISTORY = 5;

	public class LocalBinder extends Binder
	{
		public TrackerService getTrackServiceInstance()
		{
			return TrackerService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private LocationManager mLocationManager;
	private TrackRouteObserver mObserver;
	private TrackRoute mTrackRoute;
	private boolean mInitialized = false;
	private boolean mTracking = false;
	private boolean mReadyNotified = false;
	private long mBaseEllapsedTime = 0;
	private int mSignalStrength = -1;

	/** Signal bars from a fix's accuracy in metres: 3 (up to 10 m), 2 (25), 1 (50), else 0. */
	private static int signalFromAccuracy(Location l)
	{
		if (!l.hasAccuracy())
			return 1;
		float acc = l.getAccuracy();
		return acc <= 10 ? 3 : acc <= 25 ? 2 : acc <= 50 ? 1 : 0;
	}

	/**
	 * Fills the segment data of wp from prev: previous position and time, distance (m), time
	 * difference (ms), local speed (km/h) and the recent speed history. False when time does not
	 * move forward.
	 */
	private static boolean fillSegment(TrackWaypoint prev, TrackWaypoint wp)
	{
		float[] dist = new float[1];
		Location.distanceBetween(prev.getLatitude(), prev.getLongitude(), wp.getLatitude(), wp.getLongitude(), dist);
		double tdiff = wp.getTimeMillis() - prev.getTimeMillis();
		wp.setLatitudePrev(prev.getLatitude());
		wp.mLongitudePrev = prev.getLongitude();
		wp.setTimePrev(prev.getTimeMillis());
		wp.setDist(dist[0]);
		wp.setTDiff(tdiff);
		wp.mLocalSpeed = tdiff > 0 ? dist[0] / tdiff * 3600.0 : 0;
		wp.mSpeedHistory = new ArrayList<Double>();
		if (prev.mSpeedHistory != null)
			wp.mSpeedHistory.addAll(prev.mSpeedHistory);
		wp.mSpeedHistory.add(wp.mLocalSpeed);
		while (wp.mSpeedHistory.size() > SPEED_HISTORY)
			wp.mSpeedHistory.remove(0);
		return tdiff > 0;
	}

	/**
	 * Recomputes the segment data of every waypoint of a (saved) route. False, with a log, when a
	 * waypoint is not later than the one before it.
	 */
	public static boolean checkTrackWay(TrackRoute route)
	{
		boolean ok = true;
		if (route == null || route.getWaypoints() == null)
			return false;
		List<TrackWaypoint> waypoints = route.getWaypoints();
		for (int i = 1; i < waypoints.size(); i++)
		{
			if (!fillSegment(waypoints.get(i - 1), waypoints.get(i)))
			{
				Log.w(TAG, "checkTrackWay: waypoint " + i + " not after the previous one");
				ok = false;
			}
		}
		return ok;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		stopListening();
		super.onDestroy();
	}

	/** True when the GPS is on. */
	public boolean isTrackingWorking()
	{
		return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isInitialized()
	{
		return mInitialized;
	}

	public TrackRoute getTrackRoute()
	{
		return mTrackRoute;
	}

	/** -1 unknown or GPS off, 0 no usable fix, 1 to 3 bars. */
	public int getSignalStrength()
	{
		return mSignalStrength;
	}

	/** When recording started, in TrackWaypoint.ellapsed_time() units. */
	public long getBaseEllapsedTime()
	{
		return mBaseEllapsedTime;
	}

	/** A new empty route; the observer hears onTrackRouteReadyToStart at the first good fix. */
	public void initTrackRoute(TrackRouteObserver observer)
	{
		Log.d(TAG, "initTrackRoute");
		mObserver = observer;
		mTrackRoute = new TrackRoute();
		mInitialized = true;
		mTracking = false;
		mReadyNotified = false;
		try
		{
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "initTrackRoute: no location permission", e);
		}
	}

	public void starTrack()
	{
		Log.d(TAG, "starTrack");
		mBaseEllapsedTime = TrackWaypoint.ellapsed_time();
		mTrackRoute.setStartTime(new java.util.GregorianCalendar());
		mTracking = true;
	}

	public void stopTrack()
	{
		Log.d(TAG, "stopTrack");
		mTracking = false;
		mInitialized = false;
		stopListening();
	}

	private void stopListening()
	{
		if (mLocationManager != null)
			mLocationManager.removeUpdates(this);
	}

	private void setSignal(int signal)
	{
		if (signal != mSignalStrength)
		{
			mSignalStrength = signal;
			if (mObserver != null)
				mObserver.onSignalChanged();
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		int signal = signalFromAccuracy(location);
		setSignal(signal);
		if (mObserver == null || !mInitialized)
			return;
		mObserver.onShowDebugInfo(String.format("%s acc:%.0fm alt:%.0fm", location.getProvider(),
				location.getAccuracy(), location.getAltitude()));
		if (signal == 0)
		{
			if (mTracking)
				mObserver.onTrackRouteWarningCondition();
			return;
		}
		if (!mTracking && !mReadyNotified)
		{
			mReadyNotified = true;
			mObserver.onTrackRouteReadyToStart();
		}
		if (mTracking)
			addLocation(location);
	}

	private void addLocation(Location location)
	{
		TrackWaypoint wp = new TrackWaypoint();
		wp.setLatitude(location.getLatitude());
		wp.setLongitude(location.getLongitude());
		wp.setAltitude(location.getAltitude());
		wp.setAccuracy(location.getAccuracy());
		long time = TrackWaypoint.ellapsed_time(location);
		// A fix without a timestamp takes the time it arrived.
		wp.setTime(time != 0 ? time : TrackWaypoint.ellapsed_time());

		List<TrackWaypoint> waypoints = mTrackRoute.getWaypoints();
		double speed = 0;
		if (!waypoints.isEmpty())
		{
			fillSegment(waypoints.get(waypoints.size() - 1), wp);
			mTrackRoute.setTotalDistance(mTrackRoute.getTotalDistance() + wp.mDist);
			double sum = 0;
			for (Double s : wp.mSpeedHistory)
				sum += s;
			speed = sum / wp.mSpeedHistory.size();
		}
		if (location.hasSpeed())
			speed = location.getSpeed() * 3.6;
		wp.setSpeed(speed);
		if (speed > mTrackRoute.getTopSpeed())
			mTrackRoute.setTopSpeed(speed);
		mTrackRoute.setTotalTime(Math.max(0, TrackWaypoint.getEllapsed_ms(wp.getTime() - mBaseEllapsedTime)));
		mTrackRoute.addWaypoint(wp);

		mObserver.onTrackRouteNewSpeed(speed);
		if (location.hasAltitude())
			mObserver.onTrackRouteNewAltitude(location.getAltitude());
		mObserver.onTrackRouteChange();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		if (LocationManager.GPS_PROVIDER.equals(provider))
			setSignal(-1);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
