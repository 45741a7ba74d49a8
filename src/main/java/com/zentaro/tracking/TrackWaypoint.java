/*
 * Stores one tracked position with speed, altitude, accuracy and time, and exposes it as a LatLng
 * for map drawing. Static helpers read a clock that depends on the API level: nanoseconds since
 * boot on API 17 and later, wall-clock milliseconds before, and getEllapsed_ms converts either to
 * milliseconds so ages and getTimeMillis come out in ms. The public previous-value and difference
 * fields are filled through setters by the code that compares successive fixes.
 */
package com.zentaro.tracking;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackWaypoint implements ColoredPolylineTileOverlay.PointHolder, Serializable
{
	private double mLatitude;
	private double mLongitude;
	private double mSpeed;
	private double mAltitude;
	private float mAccuracy;
	/**
	 * Raw timestamp in the clock unit of the ellapsed_time helpers; getTimeMillis converts it.
	 */
	private long mTime;
	
    public double mTDiff;
    public double mDist;
    public double mLocalSpeed;
    public ArrayList<Double> mSpeedHistory = null;
    public double mTimePrev;
    public double mLatitudePrev;
    public double mLongitudePrev;

	/*
	 * Elapsed Time Calculation
	 */
	public static int age_minutes(final Location l)
	{
		// Truncates milliseconds to whole minutes, e.g. 150000 ms gives 2.
		return (int) (age_ms(l) / (1000L * 60L));
	}

	public static long age_ms(final long timestamp, final Location l)
	{
		// timestamp must come from the same clock as ellapsed_time(l) for the difference to mean
		// anything.
		final long diff_ns = ellapsed_time(l) - timestamp;

		return getEllapsed_ms(diff_ns);
	}

	public static long age_ms(final Location l)
	{
		// Age of the fix relative to now; positive for past fixes.
		long diff_ns = ellapsed_time() - ellapsed_time(l);

		return getEllapsed_ms(diff_ns);
	}

	public static long age_ms(final Location current, final Location old)
	{
		// The result is positive when old was recorded after current.
		final long diff_ns = ellapsed_time(old) - ellapsed_time(current);

		return getEllapsed_ms(diff_ns);
	}

	public static long ellapsed_time()
	{
		// On API 17 and later this is nanoseconds since boot; below, milliseconds of wall-clock
		// time, so values from the two branches are not comparable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return ellapsed_time_api_17();
		}
		else
		{
			return ellapsed_time_pre_17();
		}
	}

	public static long ellapsed_time(final Location l)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return ellapsed_time_api_17(l);
		}
		else
		{
			return ellapsed_time_pre_17(l);
		}
	}

	@TargetApi(17)
	private static long ellapsed_time_api_17()
	{
		return SystemClock.elapsedRealtimeNanos();
	}

	@TargetApi(17)
	private static long ellapsed_time_api_17(final Location l)
	{
		return l.getElapsedRealtimeNanos();
	}

	private static long ellapsed_time_pre_17()
	{
		return System.currentTimeMillis();
	}

	private static long ellapsed_time_pre_17(final Location l)
	{
		return l.getTime();
	}

	public static long getEllapsed_ms(final long nanotime)
	{
		long ms;

		// Only the API 17+ clock is in nanoseconds, so only there is the value divided, e.g.
		// 2500000000 ns gives 2500 ms; older values pass through as milliseconds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			ms = nanotime / 1000000L;
		}
		else
		{
			ms = nanotime;
		}

		return ms;
	}

	/**
	 * Converts a time in nanoseconds to a String, relative to the current
	 * uptime.
	 * 
	 * @param timeNanos
	 *            The time as in nanoseconds.
	 */
	public static String toString(final long timeNanos)
	{
		String time;

		// 0 is treated as no time and prints "?!?"; otherwise the value is read as nanoseconds on
		// the uptime clock, e.g. 7000000000 with uptime 10000 ms gives "7000 (3000 ms ago)".
		if (timeNanos == 0)
		{
			time = "?!?";
		}
		else
		{
			final long timeUptime = timeNanos / 1000000L;
			final long now = SystemClock.uptimeMillis();
			final long ageMs = timeUptime - now;

			if (ageMs > 0)
			{
				time = timeUptime + " (in " + ageMs + " ms)";
			}
			else
			{
				if (ageMs < 0)
				{
					time = timeUptime + " (" + (-ageMs) + " ms ago)";
				}
				else
				{
					time = "(now)";
				}
			}
		}

		return time;
	}

	public float getAccuracy()
	{
		return mAccuracy;
	}

	public double getAltitude()
	{
		return mAltitude;
	}

	@Override
	public LatLng getLatLng()
	{
		// Builds a new LatLng on each call from the stored coordinates.
		return new LatLng(mLatitude, mLongitude);
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public double getSpeed()
	{
		return mSpeed;
	}


	/*
	 * GETTERS AND SETTERS
	 */
	public long getTime()
	{
		return mTime;
	}
	
	@Override
	public long getTimeMillis()
	{
		return getEllapsed_ms(mTime);
	}

	public void setAccuracy(float acc)
	{
		mAccuracy = acc;
	}

	public void setAltitude(double alt)
	{
		this.mAltitude = alt;
	}

	public void setDist(double dist)
	{
		this.mDist = dist;
	}

	/**
	 * Kept out of Jackson's property mapping so coordinates are read through the latitude and
	 * longitude setters.
	 */
	@JsonIgnore
	public void setLatLng(LatLng p)
	{
		mLatitude = p.latitude;
		mLongitude = p.longitude;
	}

	public void setLatitude(double newLatitude)
	{
		this.mLatitude = newLatitude;
	}

	public void setLatitudePrev(double latitudePrev)
	{
		this.mLatitudePrev = latitudePrev;
	}

	public void setLongitude(double newlongitude)
	{
		this.mLongitude = newlongitude;
	}

	public void setSpeed(double speed)
	{
		this.mSpeed = speed;
	}

	public void setTDiff(double tdiff)
	{
		this.mTDiff = tdiff;
	}

	public void setTime(long t)
	{
		this.mTime = t;
	}

	public void setTimePrev(double timeprev)
	{
		this.mTimePrev = timeprev;
	}
}
