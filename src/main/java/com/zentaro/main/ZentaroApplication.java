/*
 * Process-wide state for the app: one-time startup, device location tracking, connectivity status,
 * shared preferences and a single shared progress dialog. onCreate sets up crash reporting, image
 * loading and icons, then calls initApplication. initApplication opens the local database, loads
 * offline settings and the stored destination, applies the language and session, and maps fragment
 * tags to classes for TabManager. Location fixes, the provider name and the connection type are
 * static fields that any code can read. Location fixes are also published as latitude/longitude
 * properties on URLEngine for outgoing requests.
 */
package com.zentaro.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.joanzapata.iconify.Iconify;
import com.zentaro.datamodel.Destination;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.Animation;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.ToolBar;
import com.zentaro.ui.fragments.DiscoverFragment;
import com.zentaro.ui.fragments.ExploreFragment;
import com.zentaro.ui.fragments.ItemViewerFragment;
import com.zentaro.ui.fragments.LeftMenuFragment;
import com.zentaro.ui.fragments.LoginFragment;
import com.zentaro.ui.fragments.PlannerFragment;
import com.zentaro.ui.fragments.PreferencesFragment;
import com.zentaro.ui.fragments.ProfileSettings;
import com.zentaro.ui.fragments.SignUpEmail;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.LanguageUtils;
import com.zentaro.utils.OfflineData;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

@ReportsCrashes(formUri = "https://crash-reports.example/acra-app/_design/acra-storage/_update/report" , reportType = org.acra.sender.HttpSender.Type.JSON,  httpMethod = org.acra.sender.HttpSender.Method.PUT,formUriBasicAuthLogin="REPORT_USER_PLACEHOLDER",formUriBasicAuthPassword="REPORT_PASSWORD_PLACEHOLDER")

public class ZentaroApplication extends Application implements LocationListener, BootstrapNotifier  {

	public static final String TAG = "ZentaroApplication";

	/**
	 * Paired with setInitialized so that initApplication's guard and its final flag write both go
	 * through this object's lock.
	 */
	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized void setInitialized(boolean aInitialized) {
		this.initialized = aInitialized;
	}

	private boolean initialized = false;
	private boolean initializedActivityRelated = false;
	private static Location lastLocation = null;
	private LocationManager locationManager;

	private static String locationProvider;
	private RegionBootstrap regionBootstrap;

	public Animation getAnimationToolbar() {
		if (animationToolbar == null) {
			animationToolbar = new Animation();
		}
		return animationToolbar;
	}

	public void applicationExtrasCustomizations() {

	}

	private ProgressDialog dialog = null;


	/**
	 * The activity argument is not used; only the shared toolbar animation is ended.
	 */
	public void clearAnimation(
			Activity wrZentaroActivity) {
		getAnimationToolbar().end();
	}

	/**
	 * Receives the old and new connection type (OFFLINE or ONLINE) from setInternetStatus, and
	 * only when the value actually changes.
	 */
	public static interface StateListener {
		public void stateChanged(int oldConnType, int newConnType);
	}

	public static interface NotificationListener {
		public void showNotification();
	}

	/**
	 * Held weakly so the application object does not keep a destroyed activity alive;
	 * getZentaroActivity returns null once it has been collected.
	 */
	private WeakReference<Zentaro> wrZentaroActivity;
	private ToolBar toolbar;
	private Animation animationToolbar;

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
	}

	@Override
	public void didEnterRegion(Region region) {
		Log.d("ZentaroApplication", "Got a didEnterRegion call");
		// Stop the region bootstrap after the first entry
		regionBootstrap.disable();
	}

	@Override
	public void didExitRegion(Region region) {
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	public static final int OFFLINE = -1;
	public static final int ONLINE = 0;
	/**
	 * Stays ONLINE until updateInternetStatus first checks the network during initApplication;
	 * writes should go through setInternetStatus so listeners hear about changes.
	 */
	public static int connType = ONLINE;

	/**
	 * Static lists shared by every caller; registration is not deduplicated, so a listener added
	 * twice is notified twice.
	 */
	private static ArrayList<StateListener> stateChangeListeners = new ArrayList<ZentaroApplication.StateListener>();
	private static ArrayList<NotificationListener> notificationListeners = new ArrayList<ZentaroApplication.NotificationListener>();

	public static final boolean DEBUG_TOAST_LOCATION = false;

	public static int getConnType() {
		return connType;
	}

	/**
	 * Picks a status message first: "activate GPS" when no provider was found, otherwise "looking
	 * for signal". A known last fix then replaces it with the formatted distance, which can itself
	 * be null when the distance is infinite.
	 */
	public static String getDistanceFromUser(double latitude, double longitude) {
		Location l = getLastLocation();
		String result = null;
		if (getLocationProvider() == null) {
			result = ResourceHelper.singleton()
					.optI18nString(
							"activateGPSKey");
		} else {
			result = ResourceHelper.singleton()
					.optI18nString(
							"lookingForSignalKey");
		}
		;

		if (l != null) {
			result = getDistanceText(l, latitude, longitude);
		}

		return result;
	}

	/**
	 * Distance is computed in metres and then converted according to the session destination's
	 * unit setting, then formatted with two decimals. For example, 500 m in imperial units gives
	 * 500 × 3.28084 = "1640.42 ft.", and 2500 m in metric gives "2.50 km". Needs SpSession to hold
	 * a destination before it is called.
	 */
	public static final String getDistanceText(Location l, double latitude,
			double longitude) {
		float[] res = new float[1];
		String result = null;
		Location.distanceBetween(l.getLatitude(), l.getLongitude(), latitude,
				longitude, res);
		float val = res[0];
		String units = null;
		if (val != Float.POSITIVE_INFINITY) {
			if ("IMPERIAL_UNITS".equals(SpSession.singleton().getDestination().getUnits())) { // IMPERIAL UNITS
				if (val < 1609.35) { // UNDER ONE MILE
					val *= 3.28084F;
					units = " ft.";
				} else { // ONE MILE OR MORE
					val /= 1609.34F;
					units = " mi.";
				}
			} else { // METRIC UNITS
				if (val < 1000.0F) { // METRES
					units = " m";
				} else { // KILOMETERS
					val /= 1000.0F;
					units = " km";
				}
			}
			DecimalFormat df = new DecimalFormat("#.00");
			result = df.format(val) + units;
		}
		return result;
	}

	public static Location getLastLocation() {
		return lastLocation;
	}

	public static String getLocationProvider() {
		return locationProvider;
	}

	public static String getSharedPreferenceString(Application application,
			String name, String defaultValue) {
		SharedPreferences sp = getSharedPreferences(application);
		if (sp != null) {
			return sp.getString(name, defaultValue);
		}
		return null;
	}

	public String getSharedPreferenceString(String name, String defaultValue) {
		return getSharedPreferenceString(this, name, defaultValue);
	}

	/**
	 * All preference helpers use the same private "app_preferences" file, so keys written by one
	 * can be read or removed by the others.
	 */
	public static SharedPreferences getSharedPreferences(Application application) {
		return application.getSharedPreferences("app_preferences",
				Context.MODE_PRIVATE);
	}

	public void clearSharedPreference(String name) {
		SharedPreferences.Editor editor = getSharedPreferences("app_preferences",
				Context.MODE_PRIVATE).edit();
		editor.remove(name);
		editor.commit();
	}

	public Zentaro getZentaroActivity() {

		if (wrZentaroActivity != null)
			return wrZentaroActivity.get();
		return null;
	}

	public ToolBar getToolbar() {
		if (toolbar == null) {
			toolbar = new ToolBar();
		}
		return toolbar;
	}

	/**
	 * Runs only once per process; a repeat call returns at once. Order matters: the database is
	 * opened before documents are read, offline settings are loaded before updateSettings reads
	 * DestinationID and URLs from ResourceHelper, and the destination is stored before
	 * restoreLanguage may fall back to it.
	 */
	public void initApplication() {

		if (!isInitialized()) {

			Log.i(TAG, "Init Application");

			Context appContext = null;

			appContext = getApplicationContext();

			NoSQLDatabase.init(this);

			URLEngine.addProperty("deviceType", "android");
			Date today = new Date();
			// The date window sent with requests starts today and ends seven days later, both as
			// yyyy-MM-dd.
			URLEngine.addProperty("start_date", DateFormat.format(
					"yyyy-MM-dd", today).toString());
			today.setTime(today.getTime() + (TimeUnit.DAYS.toMillis(7)));
			URLEngine.addProperty("end_date",
					DateFormat.format("yyyy-MM-dd", today).toString());

			updateInternetStatus();

			initSettingsOffline(appContext);
			updateSettings();

			SpSession.singleton().initMixpanel(this, getString(R.string.mixpanel_token));
			AppTracking.track("App startup", null);

            try {
                LanguageUtils.updateI18ns(GenericEntityProvider.getDocument(
						appContext, NoSQLDatabase.DB_TYPE_I18N, null));
            } catch (Exception e) {
                Log.e(TAG, "Getting Offline Destination.", e);
            }
			// A missing or unparsable stored destination is only logged, so startup continues
			// without one.
			try {
				Destination aDestination = Destination.parse(GenericEntityProvider.getDocument(
						appContext, NoSQLDatabase.DB_TYPE_DESTINATION, null));
				updateDestination(aDestination);
			} catch (Exception e) {
				Log.e(TAG, "Getting Offline Destination.", e);
			}

			URLEngine.addProperty("installationID", getSharedPreferenceString("installation_id", ""));

			restoreLanguage();

			SpSession.singleton().restoreUser(this);

			// These keys are the tags passed to TabManager.instantiateFragment; ZentaroLogin
			// relies on "login_act" and "signup".
			TabManager.addTab("explore", ExploreFragment.class);
			TabManager.addTab("planner", PlannerFragment.class);

			TabManager.addTab("login_act", LoginFragment.class);
			TabManager.addTab("signup",
                    SignUpEmail.class);

			TabManager.addTab("discover", DiscoverFragment.class);
			TabManager.addTab("settings",
                    ProfileSettings.class);
			TabManager.addTab("preferences",
                    PreferencesFragment.class);
			TabManager.addTab("leftMenu",
                    LeftMenuFragment.class);

			TabManager.addTab("itemviewer",
                    ItemViewerFragment.class);

			setInitialized(true);

		}

	}

	/**
	 * Copies every key of the offline "settings" JSON into ResourceHelper, then also registers
	 * file paths for the keys listed in ResourceHelper.fileResource. A read or parse failure is
	 * only printed, leaving ResourceHelper without those values.
	 */
	private void initSettingsOffline(Context appContext) {
		try {
			JSONObject json = OfflineData.readJSONFromOffline(appContext,
					"settings");
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object value = json.get(key);
				ResourceHelper.singleton().putResource(key, value);
			}

			for(String aFileResourceKey : ResourceHelper.fileResource) {
				if(json.has(aFileResourceKey)) {
					ResourceHelper.singleton().putResourcePath(aFileResourceKey, json.getString(aFileResourceKey));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both GPS and network updates use the same interval and minimum distance from resources.
	 * Because both registrations sit in one try, an IllegalArgumentException from the GPS call
	 * also skips the network registration. Either way, updateLocationSystem then picks a provider
	 * and a starting fix.
	 */
	public void initLocationSystem() {

		try {
			// Get the location manager
			this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Resources res = getResources();

			// Register for location updates
			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, res
								.getInteger(R.integer.gps_time_between_locations),
						res.getInteger(R.integer.gps_min_distance), this);

				locationManager
						.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								res.getInteger(R.integer.gps_time_between_locations),
								res.getInteger(R.integer.gps_min_distance), this);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "initLocationSystem", e);
			}

			updateLocationSystem();
		} catch (Exception e) {
			Log.e("Zentaro.main", "RequestLocation", e);
		}

	}

	/**
	 * Also runs when a provider is turned on or off, to re-pick the best provider and refresh the
	 * stored fix.
	 */
	private void updateLocationSystem() {
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			setLocationProvider(locationManager.getBestProvider(criteria, true));
			List<String> providers = locationManager.getAllProviders();
			Location location = null;
			if (getLocationProvider() != null) {
				location = locationManager.getLastKnownLocation(getLocationProvider());
				// The timestamp in the key makes each crash-report entry distinct instead of
				// overwriting the last one.
				ACRA.getErrorReporter().putCustomData(
						"Zentaro.initLocationSystem.LocationProvider" + System.currentTimeMillis(),
						getLocationProvider() != null ? locationProvider.toString() : "vacia");
			}

			// No fix from the best provider: take the newest fix of the other enabled providers
			if (location == null) {
				// When location is still null, any enabled non-passive provider is taken, even one
				// with no fix; after that, only a strictly newer fix wins. Example: gps has no
				// fix, so it is chosen with null; then network with a fix at time 100 replaces it;
				// a later provider whose fix is at time 50 is skipped.
				for (String provider : providers) {
					if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
							&& locationManager.isProviderEnabled(provider)) {
						Location providerLocation = locationManager.getLastKnownLocation(provider);
						if (location == null || (providerLocation != null
								&& providerLocation.getTime() > location.getTime())) {
							ACRA.getErrorReporter().putCustomData(
									"Zentaro.initLocationSystem.Location" + System.currentTimeMillis(),
									location != null ? location.toString() : "vacia");
							setLocationProvider(provider);
							location = providerLocation;
						}
					}
				}
			}

			setLastLocation(location);

			if (getLocationProvider() == null) {
				Log.e("Zentaro.main", "No location provider found!");
			}
		} catch (Exception e) {
			Log.e("Zentaro.main", "RequestLocation", e);
		}
	}

	/**
	 * A network that is still connecting also counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		Log.i(TAG,"onCreate");

		super.onCreate();

        Log.i(TAG, "preACRA =====================");
		// Crash reporting starts before the remaining setup so that failures further down can be
		// reported.
		ACRA.init(this);
        Log.i(TAG, "2  =====================");
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		int memoryCache = am.getMemoryClass();
		// The memory class is given in megabytes; multiplying by 1024 × 1024 turns it into bytes,
		// e.g. 64 becomes 67108864. The value is only logged.
		memoryCache = 1024 * 1024 * memoryCache;

        Log.i(TAG, "ImageL  =====================");
		ImageLoader.init(getBaseContext());

        Log.v("Application", "Zentaro. ParseID: "
                + getResources().getString(R.string.parse_appid));

		Log.i(getClass().toString(),
				"***************************** startup + cache: " + memoryCache);

		// Timeouts
		final BasicHttpParams httpParameters = new BasicHttpParams();
		;
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		FacebookSdk.sdkInitialize(getApplicationContext());

		super.onCreate();

		Iconify.with(new com.joanzapata.iconify.fonts.FontAwesomeModule());

		// Runs last, after the SDKs it depends on are ready.
		initApplication();

	}

	@Override
	public void onLocationChanged(Location location) {

		Log.i("Zentaro", "LocationChanged: "
                + (location != null ? location : "Es null"));

		// Keeps a new fix only if its accuracy radius is smaller than the stored one's. A stored
		// 20 m fix therefore blocks a newer 50 m fix; only the first fix is accepted
		// unconditionally.
		if (location != null) {
			float newAccuracy = location.getAccuracy();
			if (getLastLocation() == null
					|| newAccuracy < getLastLocation().getAccuracy()) {
				setLastLocation(location);
			}
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("Zentaro", "onMemoryLow");
		ImageLoader.clearMemoryCache();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i("Zentaro", "ProviderDisabled: " + provider);
		updateLocationSystem();
	}

	@Override
	public void onProviderEnabled(final String provider) {
		Log.i("Zentaro", "ProviderEnabled: " + provider);
		updateLocationSystem();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("Zentaro", "StatusChanged: " + provider + " status: " + status
				+ " extras: " + extras);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		Log.i(TAG, "onTerminate");

	}

	/**
	 * Stops the updates that initLocationSystem requested; the last stored fix and provider are
	 * kept.
	 */
	public void pauseLocationSystem() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

	}

	/**
	 * A language saved earlier takes priority; otherwise the language comes from the session
	 * destination, which initApplication restores first.
	 */
	public void restoreLanguage() {
		String language = LanguageUtils.restoreLanguage(this);
		if (language != null) {
			LanguageUtils.setLanguage(getResources(), language);
		} else {
			LanguageUtils.updateCurrentLanguageFromDestination(getResources(),
					SpSession.singleton().getDestination());
		}
	}

	public void setDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	public static void addNotificationListener(NotificationListener l) {
		notificationListeners.add(l);
	}

	public static void addStateListener(StateListener l) {
		stateChangeListeners.add(l);
	}

	public static void removeNotificationListener(NotificationListener l) {
		notificationListeners.remove(l);
	}

	public static void removeStateListener(StateListener l) {
		stateChangeListeners.remove(l);
	}

	public static void notifyInternetStatus() {
		for (NotificationListener l : notificationListeners) {
			l.showNotification();
		}
	}

	/**
	 * Listeners fire only when the state changes; going from ONLINE to OFFLINE calls
	 * stateChanged(0, -1), and setting the same value again notifies no one.
	 */
	public static void setInternetStatus(int newState) {
		int oldState = connType;
		connType = newState;
		if (oldState != newState) {
			for (StateListener l : stateChangeListeners) {
				l.stateChanged(oldState, newState);
			}
		}
	}

	/**
	 * The location is stored in a static field for every caller. A null fix leaves the
	 * latitude/longitude properties from the last non-null fix in place on URLEngine.
	 */
	public void setLastLocation(Location loc) {
        lastLocation = loc;

		if (ZentaroApplication.getLastLocation() != null) {
			URLEngine.addProperty("longitude", Double
					.toString(ZentaroApplication.getLastLocation()
							.getLongitude()));
			URLEngine.addProperty("latitude", Double
					.toString(ZentaroApplication.getLastLocation()
							.getLatitude()));
		}
	}

	public static void setLocationProvider(String locationProvider) {
		ZentaroApplication.locationProvider = locationProvider;
	}

	/**
	 * Every entry is written to one editor and committed once, synchronously, so all values land
	 * together.
	 */
	public static void setSharedPreferenceString(Application application,
			Hashtable<String, String> values) {
		SharedPreferences sp = application.getSharedPreferences(
				"app_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Enumeration<String> keys = values.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = values.get(key);
			editor.putString(key, value);
		}

		editor.commit();
	}

	public void setSharedPreferenceString(Hashtable<String, String> values) {
		setSharedPreferenceString(this, values);
	}

	public void setZentaroActivity(Zentaro wrZentaroActivity) {

		this.wrZentaroActivity = new WeakReference<Zentaro>(wrZentaroActivity);
		;
	}

	public void dismissProgressDialog(ProgressDialog activeDialog) {
		if (activeDialog != null && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}
	}

	public void dismissProgressDialog() {
		dismissProgressDialog(dialog);
	}

	/**
	 * Uses the localized "loadingKey" text, falling back to the bundled string resource.
	 */
	public ProgressDialog showLoadingProgressDialog(Activity wrZentaroActivity) {
		return showProgressDialog(ResourceHelper.singleton()
                .optI18nString("loadingKey",
                        getResources().getString(R.string.loadingKey)),
                wrZentaroActivity);
	}

	/**
	 * Only one dialog is kept. If one is already showing, it is returned unchanged. If the
	 * activity is null or finishing, no dialog is created and the last stored dialog (possibly
	 * null or already dismissed) is returned. The created dialog is cancelable.
	 */
	public ProgressDialog showProgressDialog(String message,
			Activity wrZentaroActivity) {

		if (dialog != null && dialog.isShowing()) {

			Log.i(TAG,"Dialog not showing");

		} else if (wrZentaroActivity == null
				|| wrZentaroActivity.isFinishing()) {

			Log.i(TAG,"Dialog not showing");
			
		} else {
			dialog = ProgressDialog.show(wrZentaroActivity, "", message, true);

			dialog.setCancelable(true);
			dialog.show();
		}

		return dialog;

	}

	public void startAnimation(Activity wrZentaroActivity) {
		getAnimationToolbar().start();
	}

	public void updateDestination(Destination aDestination) {
		SpSession.singleton().setDestination(aDestination);
	}

	public void updateInternetStatus() {

		if (isOnline()) {
			setInternetStatus(ONLINE);
		} else {
			setInternetStatus(OFFLINE);
		}
	}

	/**
	 * Merges a server-provided settings map into ResourceHelper; a map with no properties changes
	 * nothing.
	 */
	public static void updateSettings(EntityMap settings) {
		Map properties = settings.getProperties();
		if (properties != null) {
			ResourceHelper.singleton().putResourceAll(properties);
		}
	}

	/**
	 * Pushes settings from ResourceHelper into the network layer and UI statics. A non-blank
	 * encoded URL is preferred and flags the request solver as encoded; otherwise the plain URL is
	 * used. In both cases "/services.php" is appended to form baseURL.
	 */
	public void updateSettings() {

		URLEngine.addProperty("destinationID", ResourceHelper.singleton().getResource("DestinationID").toString());
		String webservicesURL = null;

		webservicesURL = ResourceHelper.singleton().getStringResource("WebservicesUrlEncoded");
		if (webservicesURL == null || webservicesURL.trim().length() == 0) {
			webservicesURL = ResourceHelper.singleton().getStringResource("WebservicesUrl");
			ServerRequestSolver.singleton().setEncoded(false);
			Log.d(TAG,"WS in not Encoded URL");
		} else {
			ServerRequestSolver.singleton().setEncoded(true);
			Log.d(TAG,"WS in ENCODED URL");
		}

		URLEngine.addProperty("baseURL", webservicesURL + "/services.php");
		String refreshPeriod = ResourceHelper.singleton().getStringResource("refreshPeriod");
		if (refreshPeriod != null) {
			// refreshPeriod is given in seconds; e.g. "60" sets a cache durability of 60000 ms.
			ServerRequestSolver.setCacheDurability((Integer
					.parseInt(refreshPeriod)) * 1000);
		}
		try {

			String aColor = ResourceHelper.singleton().getStringResource("titleColor");
			if(aColor != null && ! "".equals(aColor)) {
				if(aColor.startsWith("0x")) {
					aColor = aColor.substring(2);
				}

				// Subtracting 0x1000000 turns a six-digit RGB value into an opaque ARGB int. For
				// example, "FF0000" parses to 16711680, and the result is -65536, which is
				// 0xFFFF0000.
				Zentaro.titleColorAtRootLevel = Integer.parseInt(aColor, 16) - 16777216;
			}

		} catch (NumberFormatException e) {

			Log.e(TAG, "Title Color", e);
		}

		// Requires "topbar_label_on" to be stored as a Boolean resource for this cast to succeed.
		Zentaro.totalOpLabelVisible = (Boolean)ResourceHelper.singleton().getResource("topbar_label_on");

		// Notifies the toolbar that settings were reloaded so it can refresh from the new values.
		getToolbar().fireVirtualProperty("_settings");
	}

	public synchronized boolean isInitializedActivityRelated() {
		return initializedActivityRelated;
	}

	public void setInitializedActivityRelated(boolean initializedActivityRelated) {
		this.initializedActivityRelated = initializedActivityRelated;
	}


}
