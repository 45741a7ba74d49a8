package com.zentaro.main;

import android.content.Context;

import com.facebook.a.a_2;

public class FacebookTrackingSupport {

	a_2 fbkLogger = null;

	public a_2 getFbkLogger(Context context) {
		if (fbkLogger==null) {
			fbkLogger = a_2.c(context);
		}
		return fbkLogger;
	}


}
