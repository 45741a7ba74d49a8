/*
 * Helper object that each activity here creates and forwards lifecycle calls to. It starts and
 * stops a SpiceManager for network requests, passes session events to SpSession, and pauses or
 * resumes the application's location system. initActivity runs the application-wide start-up once
 * per application: it loads destination, settings and I18n through GenericEntityProvider,
 * registers the device and restores the saved login. Device registration returns an installation
 * id, which is stored and then used to send the push token. Runtime permissions go through
 * requestPermission, which parks a callback in a static table keyed by request code until
 * onRequestPermissionsResult takes it out.
 */
package com.zentaro.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.facebook.FacebookSdk;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;
import com.zentaro.datamodel.Destination;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.SpiceService;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.Util;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivitySupport {

	private static final String TAG = "Zentaro";
	
	public static final int delayD = 0;
	public static final int delayDc = 0;
	public static final int delayT = 0;
	public static final int delayTc = 0;
	
	/**
	 * Created lazily by getFbkTrackingSupport, so callers should read it through that getter
	 * rather than this field.
	 */
	FacebookTrackingSupport fbkTrackingSupport = null;

	/**
	 * One SpiceManager per support object: it is started in onStart and told to stop in onStop.
	 * registerDevice and sendDeviceTokenToBackend pass this support object as the request context
	 * to ServerRequestSolver.
	 */
	private SpiceManager spiceManager = new SpiceManager(SpiceService.class);

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and used as keys in
	 * requestListener. Each kind of permission needs its own code so that its callback is not
	 * replaced by another request.
	 */
	public static final int PERMISSION_REQUEST_LOCATION_FINE = 1000;
	public static final int PERMISSION_REQUEST_PHONE_CALL = 1001;
	public static final int PERMISSION_REQUEST_CAMERA = 1002;
	public static final int PERMISSION_REQUEST_STORAGE = 1004;

	/**
	 * Static, so every activity shares it. A callback waits here from requestPermission until
	 * onRequestPermissionsResult removes it. A second request with the same code, made before the
	 * answer arrives, replaces the first callback, which is then never fired.
	 */
	public static Hashtable<Integer, ActionListener>	requestListener = new Hashtable<Integer, ActionListener>();

	public FacebookTrackingSupport getFbkTrackingSupport() {
		if (fbkTrackingSupport==null) {
			fbkTrackingSupport = new FacebookTrackingSupport();
		}
		return fbkTrackingSupport;
	}

	/**
	 * Shared configuration handed to PayPalService when initActivity starts it; it uses the SDK's
	 * no-network environment.
	 */
	public static PayPalConfiguration paypalConfig = new PayPalConfiguration()
		.environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK)
		.clientId("YOUR_PAYPAL_CLIENT_ID");

	/**
	 * True only when the permission is already granted; it never asks the user.
	 */
	public static boolean hasPermission(Activity context, String perm) {
		return (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SpSession.singleton().onActivityResult(requestCode, resultCode, data);
	}

	protected void onCreate(Context context, Bundle savedInstanceState) {
	}

	/**
	 * Casts to ZentaroApplication, so it works only for activities of that application class.
	 * Location updates are paused here and started again in onResume.
	 */
	protected void onPause(Activity activity) {
		ZentaroApplication app = (ZentaroApplication) activity.getApplication();
		app.pauseLocationSystem();
	}

	protected void onResume(Activity activity) {
		ZentaroApplication app = (ZentaroApplication) activity.getApplication();
		app.initLocationSystem();
	}

	/**
	 * Pairs with onStop: the SpiceManager is started with the given context, then the session is
	 * told the activity has started.
	 */
	protected void onStart(Context context) {
		this.spiceManager.start(context);
		SpSession.singleton().onStart(context);
		
	}

	protected void onStop() {
		this.spiceManager.shouldStop();
		SpSession.singleton().onStop();
	}

	/**
	 * Runs the application-wide start-up at most once per application instance, guarded by the
	 * app's initialized flag. Every load is asynchronous, and the listener is told of success at
	 * once with a null response, without waiting for any of them. On later calls only the listener
	 * is fired. The flag is set last, so an exception thrown before it leaves the start-up to run
	 * again on the next call.
	 */
	public void initActivity(final FragmentActivity activity, final ConnectionListener listener) {
		
		ZentaroApplication app = (ZentaroApplication) activity.getApplication();
		if (app.isInitializedActivityRelated()==false) {
			
			Log.i(TAG, "Init Setting and Destination");

			// Executes the push registration task with the activity as its only argument.
			new AsyncPushRegisterTask().execute(activity);

			// Destination
			EntityListener eDestination = new EntityListener() {
				// Parses the response and stores it in the session. A failure is only logged and
				// does not touch the session.
				public void loaded(EntityMap response) {
					Destination dest = Destination.parse(response);
					SpSession.singleton().setDestination(dest);
					// The destination's default language applies now, as at the next start.
					app.restoreLanguage();
				}
				public void loadedFail(String eStr) {
					Log.e("ZentaroApplication", "InitDestination: "+eStr);
				}
			};
			String url = URLEngine.parseURL( activity.getResources().getString(R.string.GetDestination), null);
			GenericEntityProvider.getEntity(activity, NoSQLDatabase.DB_TYPE_DESTINATION, null, url, GenericEntityProvider.WS_EMBEDDED_OBJECT, eDestination);

			// Settings globales Online
			EntityListener eSettings = new EntityListener() {
				public void loaded(EntityMap response) {
					// Settings go to the application through the static updateSettings; a failure
					// is only logged.
					ZentaroApplication.updateSettings(response);
				}
				public void loadedFail(String eStr) {
					Log.e("ZentaroApplication", "InitSettingsOnline: "+eStr);
				}
			};
			String urls = URLEngine.parseURL( activity.getResources().getString(R.string.SettingsOnline), null);
			GenericEntityProvider.getEntity(activity, NoSQLDatabase.DB_TYPE_SETTINGS, null, urls, GenericEntityProvider.WS_EMBEDDED_OBJECT, eSettings);
			
			// I18N
			EntityListener eI18nMetadata = new EntityListener() {

				@Override
				public void loaded(EntityMap map) {
					LanguageUtils.updateI18ns(map);

					// I18n
					EntityListener eI18n = new EntityListener() {
						public void loaded(EntityMap response) {
							// Expects a list under "result"; the cast throws if that key holds
							// another type.
							LanguageUtils.extendAndOverriteLanguageContents((ArrayList) response.get("result"));
						}
						public void loadedFail(String eStr) {
							Log.e("ZentaroApplication", "Init_I18n: "+eStr);
						}
					};
					String url = URLEngine.parseURL( activity.getResources().getString(R.string.GetI18nReduced), null);
					GenericEntityProvider.getEntity(activity, NoSQLDatabase.DB_TYPE_NEW_I18N, null, url, GenericEntityProvider.WS_EMBEDDED_OBJECT, eI18n);
				}
				@Override
				public void loadedFail(String eStr) {
					Log.e("ZentaroApplication", "Global_I18n: "+eStr);
				}
			};
			urls = URLEngine.parseURL( activity.getResources().getString(R.string.GlobalI18n), null);
			GenericEntityProvider.getEntity(activity, NoSQLDatabase.DB_TYPE_I18N, null, urls, GenericEntityProvider.WS_EMBEDDED_OBJECT, eI18nMetadata);
			
			// Registration runs with no listener, so its outcome is only logged.
			registerDevice(activity, null);
			
			// Success is reported before the login state is updated and before PayPal starts.
			listener.connectionSucceeded(null);
			updateLoginState(activity);
	
			// Starts PayPalService with paypalConfig in its extras.
			Intent intent = new Intent(activity, PayPalService.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
			activity.startService(intent);
			
			app.setInitializedActivityRelated(true);
			
		} else {
			listener.connectionSucceeded(null);
		}

	}

	/**
	 * Does nothing when regId is null or empty. Otherwise it puts the token into the DeviceToken
	 * URL and sends it through ServerRequestSolver. Both the connection listener and the request
	 * listener only log the response text or the error.
	 */
	private void sendDeviceTokenToBackend(String regId, String installationID) {
		if ((regId != null) && (regId.length() > 0)) {

			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("deviceToken", regId);
			String url = URLEngine.parseURL(FacebookSdk.getApplicationContext().getResources().getString(R.string.DeviceToken), properties);

			Log.v(TAG, "Send device token to backend: " + url);

			ConnectionRequest connectionRequest = new ConnectionRequest(1, url, new ConnectionListener() {

				@Override
				public void connectionFailed(ConnectionResponse response) {
					Log.v(TAG, "Response device Get:" + response.getTextData());

				}

				@Override
				public void connectionSucceeded(ConnectionResponse response) {
					Log.v(TAG, "Response device Get:" + response.getTextData());

				}
			});
			ServerRequestSolver.singleton().requestService(this, connectionRequest, new RequestListener<ConnectionResponse>() {

				@Override
				public void onRequestFailure(SpiceException error) {
					Log.v(TAG, "Response device Get:" + error.getLocalizedMessage());

				}

				@Override
				public void onRequestSuccess(ConnectionResponse response) {
					Log.v(TAG, "Response device Get:" + response.getTextData());

				}
			});

		}
	}

	/**
	 * Restores the stored session or logs in again, depending on the saved login type.
	 */
	private void loginUserIfNeeded(final FragmentActivity activity, final ConnectionListener connectionListener) {
		//get session data
		ZentaroApplication app = (ZentaroApplication) activity.getApplication();
		String loginType = app.getSharedPreferenceString("login_type", null);
		// A stored "none" is handled like no saved type and reaches the final branch.
		if ("none".equals(loginType)) { loginType = null; }
		
		
		// Social logins restore the stored user and mark the session active without a network
		// call. On this path the listener is not called.
		if (("facebook".equals(loginType))
			|| ("googleplus".equals(loginType))) {
			//restore session and user instances
			SpSession.singleton().restoreUser(app);
			SpSession.singleton().setSessionActive(true);
		}
		else if ("mail".equals(loginType)) {
			// Email logins reuse the stored email and password, and connectionListener is handed
			// on to loginEmail.
			String email = app.getSharedPreferenceString("email", null);
			String password = app.getSharedPreferenceString("password", null);
			//login
			SpSession.singleton().loginEmail(activity, email, password, connectionListener);			
		}
		else {
			if (connectionListener!=null) connectionListener.connectionSucceeded(null); //valid result: logoff			
		}
	}
	
	/**
	 * Passes a null listener, so nothing is told when a mail login finishes.
	 */
	public void updateLoginState(final FragmentActivity activity) {
		loginUserIfNeeded(activity, null);
	}
	
	/**
	 * ACTION_CALL dials at once and needs CALL_PHONE; this is reached only from requestCall's
	 * granted path.
	 */
	private static void makeCall(Activity activity, String phoneNumber) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		activity.startActivity(callIntent);
	}

	/**
	 * Asks for CALL_PHONE first. When it is granted and confirm is false, the number is dialed at
	 * once. When confirm is true, an alert shows the number with cancel and call buttons, and only
	 * the call button dials. On denial, an alert explains the phone-call permission.
	 */
	public static void requestCall(final Activity activity, final String phoneNumber, final boolean confirm) {
		requestPermission(activity, new String[] {"android.permission.CALL_PHONE"}, PERMISSION_REQUEST_PHONE_CALL, new ActionListener() {

			@Override
			public void actionPerformed() {
				if (!confirm) {
					makeCall(activity, phoneNumber);
				}
				else {
					Util.showAlert(activity, "", phoneNumber, ResourceHelper.singleton().optI18nString("cancelKey"), ResourceHelper.singleton().optI18nString("callKey"), new ActionListener() {

						@Override
						public void actionPerformed() {
							makeCall(activity, phoneNumber);
						}
						@Override
						public void actionCanceled() {}
					});
				}				
			}

			@Override
			public void actionCanceled() {
				Util.showAlert(activity, ResourceHelper.singleton().getI18nString("App_message_permission_phonecall"));

			}
		});
	}

	/**
	 * Requests the permission if it is not granted yet.
	 * @param requestCode. Specify which kind of permission wants to request
	 * @param actionListener. Fired at once if the permission is already granted, otherwise after asking for it.
	 */
	public static void requestPermission(Activity activity, String[] perm, int requestCode, ActionListener actionListener) {
		// Only perm[0] is checked, so when it is already granted the callback runs synchronously
		// and nothing is stored, even if later entries are not granted. Otherwise the callback is
		// stored before the dialog opens, so that the result handler can find it.
		if (ContextCompat.checkSelfPermission(activity, perm[0])!=PackageManager.PERMISSION_GRANTED) {
			requestListener.put(requestCode, actionListener);
			ActivityCompat.requestPermissions(activity, perm, requestCode);
		}
		else {
			actionListener.actionPerformed();
		}
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		// Only grantResults[0] decides; an empty array, as Android delivers when the request is
		// interrupted, counts as denied. Either way the callback is removed, so it fires at most
		// once, and codes with no stored callback are ignored.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			ActionListener action = requestListener.remove(requestCode);
			if (action!=null) action.actionPerformed();
		}
		else {
			ActionListener action = requestListener.remove(requestCode);
			if (action!=null) action.actionCanceled();
		}
	}

	/**
	 * Send Information about the device and the app
	 */
	public void registerDevice(final Activity activity, final ConnectionListener listener) {
		// prepare
		Hashtable<String, String> parameters = new Hashtable<String, String>();

		// Each value starts empty, so a lookup that fails below still sends its key, with an empty
		// string.
		String packageName = "";
		String appVersion = "";
		String deviceModel = "";
		String deviceName  = "";
		String deviceVersion = "";
		String deviceCountry = "";
		String deviceLanguage = "";

		try {
			deviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
			// Release, codename and SDK level are joined with spaces, for example release 9,
			// codename REL and level 28 give "9 REL 28".
			deviceVersion = android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.SDK_INT;
			// getISO3Country gives three-letter codes such as "ESP" and can throw for a locale
			// without one. The catch then logs it, and deviceLanguage, read after it, stays empty.
			deviceCountry = activity.getResources().getConfiguration().locale.getISO3Country();
			deviceLanguage = activity.getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
			Log.e(TAG, "getting device info", e);
		}

        try {
            // A NameNotFoundException leaves both the package name and the version empty.
            packageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "sendRegistrationId", e);
        }		
		
		parameters.put("appName", packageName);
		parameters.put("appVersion", appVersion);
		parameters.put("deviceModel", deviceModel);
		parameters.put("deviceName", deviceName);
		parameters.put("deviceVersion", deviceVersion);
		parameters.put("deviceCountry", deviceCountry);
		parameters.put("deviceLanguage", deviceLanguage);

		String regId = Zentaro.getRegistrationId(activity);
		// The token is added only when a registration id exists, so a device without one is
		// registered without the key.
		if ((regId != null) && (regId.length() > 0)) {
			parameters.put("deviceToken", regId);
		}

		// URL create
		String onlineURL = activity.getResources().getString(R.string.DeviceRegister);
		String url = URLEngine.parseURL(onlineURL, parameters);

		// On success the body is parsed as JSON. A nonzero errorCode is only logged and parsing
		// goes on. A missing result object or installation_id throws JSONException, which is
		// logged, and then nothing is stored or sent.
		ConnectionRequest cr = new ConnectionRequest(1, url, new ConnectionListener() {

			@Override
			public void connectionFailed(ConnectionResponse response) {
				Log.e(TAG, "Get Installation Id");
			}

			@Override
			public void connectionSucceeded(ConnectionResponse response) {
				Log.d(TAG, "Delay. End D");
				
				try {
					JSONObject json = new JSONObject(response.getTextData());
		
		
					int result = json.getInt("errorCode");
					String errorDes = json.optString("description");
					if (result != 0) {
						Log.e(TAG, "Error: " + result + " " + errorDes);
					}
					JSONObject jsonResult = json.getJSONObject("result");
					String installationID = jsonResult.getString("installation_id");
					
					// The installation id goes into URLEngine's properties and into shared
					// preferences, where the public sendDeviceTokenToBackend reads it back.
					URLEngine.addProperty("installationID", installationID);
	
	
					Hashtable<String, String> prop = new Hashtable<String, String>();
					prop.put("installation_id", installationID);
					ZentaroApplication.setSharedPreferenceString(activity.getApplication(), prop);
					//get the reg id
					String regId = Zentaro.getRegistrationId(activity);
					sendDeviceTokenToBackend(regId, installationID);
				}
				catch (JSONException ex) {
					Log.e(TAG, "RequestDeviceRegister ", ex);
				}
			}
		});
		// Sent with this support object as the request context.
		ServerRequestSolver.singleton().requestService(this, cr);
	}

	/**
	 * Uses the installation id saved by registerDevice, or an empty string if no registration has
	 * succeeded yet.
	 */
	public void sendDeviceTokenToBackend(Application app, String regId) {
		sendDeviceTokenToBackend(regId, ZentaroApplication.getSharedPreferenceString(app, "installation_id", ""));
	}

	public class AsyncPushRegisterTask extends AsyncTask<Activity, Void, Void> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onProgressUpdate(Void... values) { }

		@Override
		protected Void doInBackground(final Activity... activities) {
			// Expects at least one activity; initActivity passes it through execute.
			Activity activity = activities[0];
			return null; // is Void, so no return value.
		}

		protected void onPostExecute(ConnectionResponse result) {
			Log.i(TAG, "Parse Services registration finish");
		}
	}
}
