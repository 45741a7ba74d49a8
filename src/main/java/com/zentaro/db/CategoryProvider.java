/*
 * Builds the category load URL from string resources, an optional category id and an optional date
 * window, then hands the parameters to URLEngine.parseURL.
 */
package com.zentaro.db;

import android.content.res.Resources;
import android.text.format.DateFormat;

import com.zentaro.main.R;
import com.zentaro.net.URLEngine;

import java.util.Date;
import java.util.Hashtable;

public class CategoryProvider {

	public static final boolean testLoad = true;
	public static final String TAG = "CategoryProvider";

	
	/**
	 * Plain load: no date window, no full sync and no tracking.
	 */
	public static String getLoadURL(Resources resources, String id) {
		return getLoadURL(resources, id, false, null, null, false);
	}

	public static String getLoadURL(Resources resources, String categoryId, boolean createTree, Date start, Date end, boolean track) {
		Hashtable<String, String> params = new Hashtable<String, String>();

		// Each parameter is added only when its value is present, because a Hashtable rejects null
		// values; the start date is padded to the day's first minute and the end date to its last.
		if (categoryId != null) {
			params.put("categoryID", categoryId);
		}

        if (start != null) {
            params.put("start_date", (DateFormat.format("yyyy-MM-dd", start).toString()+" 00:00"));
        }
        if (end != null) {
            params.put("end_date", (DateFormat.format("yyyy-MM-dd", end).toString()+" 23:59"));
        }
		String loadURL = resources.getString(R.string.CategoryGet);
		// Tracking swaps in the CategoryGetTrack base and ignores createTree; otherwise createTree
		// appends the full-sync flag to the CategoryGet base.
		if (track) {
			loadURL = resources.getString(R.string.CategoryGetTrack)+ "&track=TRUE";
		} else if(createTree) {
			loadURL += "&fullSync=TRUE";
		}


		return URLEngine.parseURL(loadURL, params);
	}

}
