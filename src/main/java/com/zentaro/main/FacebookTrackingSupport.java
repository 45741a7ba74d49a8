/*
 * Keeps one AppEventsLogger, built from the first context given; later calls return it and ignore
 * their context.
 */
package com.zentaro.main;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

public class FacebookTrackingSupport {

	AppEventsLogger fbkLogger = null;

	public AppEventsLogger getFbkLogger(Context context) {
		if (fbkLogger==null) {
			fbkLogger = AppEventsLogger.newLogger(context);
		}
		return fbkLogger;
	}


}
