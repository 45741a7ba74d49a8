/*
 * The fixed strings are event names passed to track. track logs each event and forwards it to
 * Mixpanel when the session has a client, and to the Facebook logger when the context is a
 * ZentaroActivity. deviceTrack and trackByUrl instead send HTTP requests through
 * ServerRequestSolver and do not read the reply. No state is kept between calls, and the Mixpanel
 * client is fetched from SpSession on each call.
 */
package com.zentaro.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zentaro.main.R;
import com.zentaro.main.SpSession;
import com.zentaro.main.ZentaroActivity;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Sends named events to Mixpanel and, when a ZentaroActivity is given, to its Facebook event
 * logger. It also reports device status to the server.
 */
public class AppTracking {
    public static final String TAG = "AppTracking";

    /**
     * These strings are sent exactly as written, including the trailing spaces in SEARCH and
     * MENU_CLICKED_PREFIX.
     */
    public static final String APP_ONLINE = "App online";
    public static final String APP_OFFLINE = "App offline";
    public static final String APP_STARTUP = "App startup";
    public static final String APP_REG_PUSH = "Registered for push";
    public static final String APP_NO_REG_PUSH = "Not registered for push";
    public static final String PUSH_RECEIVED = "Push received";

    public static final String SIGN_UP_CLICKED = "Sign up clicked";
	public static final String SIGN_IN_CLICKED = "Sign in clicked";
	public static final String ENTER_GUEST = "Enter as Guest click";
	public static final String SIGN_IN_OK = "Sign in OK";

	public static final String SIGN_FB_CLICKED = "SignwithFB clicked";
	public static final String SP_SELECTED = "Service provider clicked";
	public static final String OPPORTUNITY_SELECTED = "Opportunity selected";
	public static final String CATEGORY_SELECTED = "Category clicked";
	public static final String SEARCH = "Search ";

	public static final String MENU_CLICKED_PREFIX = "Menu clicked ";
	public static final String CATEGORY_UPDATE = "Category update";

	public static final String EXPLORE = "Explore";
	public static final String SELECT_SCREEN = "SelectScreen click";


    /**
     * Values for the status parameter of deviceTrack.
     */
    public static final String DEVICE_STATUS_ONLINE = "online";
    public static final String DEVICE_STATUS_OFFLINE = "offline";
    public static final String DEVICE_STATUS_STANDBY = "standby";

    /**
     * User status codes, held as strings.
     */
    public static final String USER_STATUS_SIGNEDOUT = "0";
    public static final String USER_STATUS_ONLINE = "1";
    public static final String USER_STATUS_BACKGROUND = "2";

    /**
     * Fills the DeviceStatus URL template with the status parameter, then sends it with no
     * listener, so the reply is dropped.
     */
    public final static void deviceTrack(Activity activity, String status) {
        Hashtable<String, String> prop = new Hashtable<String, String>();
        prop.put("status", status);
        String url = URLEngine.parseURL(
                activity.getResources().getString(R.string.DeviceStatus), prop);

        ConnectionRequest request = new ConnectionRequest(0,
                url, null);
        ServerRequestSolver.singleton().requestService(activity,request, null);
    }

    /**
     * Without a context only Mixpanel receives the event.
     */
    public static void track(String eName, JSONObject reference) {
        track(eName, reference, null);
    }

    public static void track(String eName, JSONObject reference, Context context) {
        Log.e(TAG, "track: " + eName + ", with:" + reference);
        // A missing Mixpanel client does not stop the Facebook step below.
        MixpanelAPI mixPanel = SpSession.singleton().getMixpanel();
        if (mixPanel != null) {
            mixPanel.track(eName, reference);
        } else {
            Log.e(TAG, "Mixpanel not available for tracking: " + eName);
        }

        // Facebook logging happens only for a ZentaroActivity, which supplies its own logger. Any
        // other context skips this block entirely.
        if (context != null && context instanceof ZentaroActivity) {
            AppEventsLogger fbkLogger = null;
            if (context instanceof ZentaroActivity) {
                fbkLogger = ((ZentaroActivity) context).getActivitySupport().getFbkTrackingSupport().getFbkLogger(context);
            } else {
                fbkLogger = AppEventsLogger.newLogger(context);
            }
            if (fbkLogger != null) {
                fbkLogger.logEvent(eName);
            }
        }
    }

    /**
     * Sends a request to a URL that is already built; both outcomes only log a line, so the reply
     * is never read.
     */
    public final static void trackByUrl(final String url) {

        ConnectionRequest request = new ConnectionRequest(1,
                url, new ConnectionListener() {
            @Override
            public void connectionSucceeded(ConnectionResponse response) {
                Log.v(TAG, "WebView Track");
            }

            @Override
            public void connectionFailed(ConnectionResponse response) {
                Log.v(TAG, "WebView Track");
            }
        });
        ServerRequestSolver.singleton().request(request, 0);
    }
}
