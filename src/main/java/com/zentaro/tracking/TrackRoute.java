/*
 * Holds one recorded route: its name, start time, running totals and the list of waypoints, plus
 * text formatting of those values for display. Totals are pushed in through setters, and
 * addWaypoint recomputes the average speed from whatever distance and time are set at that moment.
 * Routes persist through Java serialization: save writes one .trk file per call, restore reads one
 * back, and getTrackRouteList loads a whole directory newest first through
 * TrackingFragment.loadTrack.
 */
package com.zentaro.tracking;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zentaro.ui.widgets.TrackingFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackRoute implements Serializable {
	private static final String TAG = "TrackRoute";

	private String mName;
	private GregorianCalendar mStartTime;
	/**
	 * Elapsed route time in milliseconds, which is how both getFormatTotalTime and the
	 * average-speed formula read it.
	 */
	private long mTotalTime;
	private double mAvgSpeed;
	private double mTopSpeed;
	/**
	 * Distance in metres; getFormatTotalDistance divides by 1000 to show kilometres.
	 */
	private double mTotalDistance;
	private List<TrackWaypoint> mWaypoints;
	
	public static String formatNumber(double num, int maxd)
	{
		// Uses the default locale, so decimal and grouping separators follow the device; setting
		// both minimum and maximum fraction digits pads as well as rounds, e.g. formatNumber(12,
		// 2) gives "12.00".
		final NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(maxd);
		fmt.setMinimumFractionDigits(maxd);

		return fmt.format(num);
	}
	
    /**
     * Loads the track routes stored in a directory, sorted descending by the date of modification.
     * Files that cannot be loaded are logged and skipped.
     * 
     * @param trackRouteFilesDir directory to list content from
     * @return list with the loaded track routes
     */
    public static List<TrackRoute> getTrackRouteList(File trackRouteFilesDir)
    {
        // listFiles yields null when the path is not a readable directory, so callers must pass an
        // existing directory.
        File[] files = trackRouteFilesDir.listFiles();
        
       Arrays.sort( files, new Comparator<File>()
		{
		    @Override
		    public int compare(File f1, File f2)
		    {
		        // Newer files sort first: -1 when f1 was modified later, 1 when earlier, 0 on a
		        // tie.
		        return ( ( f1.lastModified() > f2.lastModified()) ? 
		        		-1 : 
		        		((f1.lastModified() < f2.lastModified()) ? 
		        				1 :
		        				0));
		    } });
        
        List<TrackRoute> tracks = new ArrayList<TrackRoute>();
        
		for (File f : files)
		{
		   	try
		   	{
		   		// Each file is loaded on its own; a failure on one is logged and leaves it out, so
		   		// the result can be shorter than the file count.
		   		tracks.add(TrackingFragment.loadTrack(f));
		   	}
		   	catch (Exception e)
		   	{
				Log.e(TAG, "gettracks from files", e);
		   	}
		}
        
        return tracks;
    }

	public static TrackRoute restore(final File file) throws IOException,
			ClassNotFoundException
	{
		Log.d(TAG, "restore from: " + file);
		final FileInputStream fileIn = new FileInputStream(file);
		try
		{
			// Reads exactly one object and casts it; a file holding another type fails with
			// ClassCastException, and the finally block closes the file stream on any error.
			final ObjectInputStream in = new ObjectInputStream(fileIn);
			final TrackRoute tr = (TrackRoute) in.readObject();
			in.close();
			return tr;
		}
		finally
		{
			fileIn.close();
		}
	}
	
	public TrackRoute()
	{
		// A new route starts at the current time with zero totals and an empty waypoint list.
		mStartTime = new GregorianCalendar();
		mTotalTime = 0;
		mWaypoints = new ArrayList<TrackWaypoint>();
		mAvgSpeed = 0;
		mTopSpeed = 0;
		mTotalDistance = 0;
	}
	
	public void addWaypoint(TrackWaypoint wp)
	{
		mWaypoints.add(wp);
		
		// The average uses the totals as they stand, so callers must update distance and time
		// before adding the waypoint; metres per millisecond times 3600 gives km/h, e.g. 1500 m
		// over 600000 ms yields 9.0. Zero time resets the average to 0 instead of dividing by
		// zero.
		if(mWaypoints.size() > 0 && mTotalTime > 0)
		{
			mAvgSpeed = mTotalDistance/mTotalTime*3600.0;
			Log.i(TAG, "AvgSpeed: " + mTotalDistance + " " + mTotalTime + " " + mAvgSpeed);
		}
		else
			mAvgSpeed = 0;
	}
	
	public double getAvgSpeed()
	{
		return mAvgSpeed;
	}
	
	public String getFormatAvgSpeed()
	{
		return TrackRoute.formatNumber(mAvgSpeed, 1) + " Km/h";
	}
	
	public String getFormatLastAltitude()
	{
		double speed = 0.0;
		
		// With no waypoints the value shown is 0.0 m.
		if(mWaypoints != null && mWaypoints.size() > 0)
			speed = mWaypoints.get(mWaypoints.size()-1).getAltitude();
		
		return formatNumber(speed, 1) + " m";
	}
	
	public String getFormatLastSpeed()
	{
		double speed = 0.0;
		
		if(mWaypoints != null && mWaypoints.size() > 0)
			speed = mWaypoints.get(mWaypoints.size()-1).getSpeed();
		
		return formatNumber(speed, 1) + " km/h";
	}
	
	public String getFormatStartTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String sDate = sdf.format(mStartTime.getTime());
		return sDate;
	}
	
	public String getFormatTopSpeed()
	{
		return formatNumber(mTopSpeed, 1) + " km/h";
	}
	
	public String getFormatTotalDistance()
	{
		// Converts metres to kilometres with two decimals, e.g. 1500 becomes "1.50".
		return formatNumber(mTotalDistance/1000, 2);
	}
	
	public String getFormatTotalTime()
	{
		// Splits milliseconds into HH:MM:SS, e.g. 3725000 gives 01:02:05; hours wrap modulo 24.
		return String.format("%02d:%02d:%02d", (int) ((mTotalTime/(1000*60*60))%24), (int) ((mTotalTime/(1000*60))%60), (int) (mTotalTime/1000)%60);
	}

	public String getName()
	{
		return mName;
	}

	public GregorianCalendar getStartTime()
	{
		return mStartTime;
	}

	public double getTopSpeed()
	{
		return mTopSpeed;
	}

	public double getTotalDistance()
	{
		return mTotalDistance;
	}

	public long getTotalTime()
	{
		return mTotalTime;
	}

	public List<TrackWaypoint> getWaypoints()
	{
		// Returns the live list, so changes made by a caller alter this route.
		return mWaypoints;
	}

	public void save(final File dir) throws IOException
	{
		Log.d(TAG, "save on: " + dir);
		// The millisecond suffix separates successive saves of the same route; a null name becomes
		// the text "null" in the file name.
		final String fname = mName + "_" + System.currentTimeMillis() + ".trk";
		final File file = new File(dir, fname);
		FileOutputStream fileOut;

		fileOut = new FileOutputStream(file);
		try
		{
			final ObjectOutputStream out = new ObjectOutputStream(fileOut);
			// Serializes the whole object graph, waypoints included, so every field type must stay
			// Serializable.
			out.writeObject(this);
			out.flush();
			out.close();
		}
		finally
		{
			fileOut.close();
		}
	}

	public void setAvgSpeed(double avgSpeed)
	{
		this.mAvgSpeed = avgSpeed;
	}
	
	public void setName(String name)
	{
		this.mName = name;
	}
	
	public void setStartTime(GregorianCalendar startTime)
	{
		this.mStartTime = startTime;
	}
	
	public void setTopSpeed(double topSpeed)
	{
		this.mTopSpeed = topSpeed;
	}
	
	public void setTotalDistance(double totalDistance)
	{
		this.mTotalDistance = totalDistance;
	}

	public void setTotalTime(long totalTime)
	{
		this.mTotalTime = totalTime;
	}

}
