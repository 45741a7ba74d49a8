/*
 * Keeps one shared session object for the signed-in user. It holds the profile, destination,
 * Mixpanel handle and the data gathered from Facebook or Google sign-in. Email login sends the
 * username and hashed password to the Login URL. On success it stores the profile, writes the user
 * id to shared preferences, marks the session active and reloads the left menu. External login
 * runs loginExternal, then the provider callbacks fill the external fields, completeLogin posts
 * them to the LoginFacebook URL, and ExternalSignInListener builds a Profile from the reply or
 * opens sign-up. Activities must forward onActivityResult here so the Facebook callback manager
 * and the Google resolution flow receive their results.
 */
package com.zentaro.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.zentaro.datamodel.Destination;
import com.zentaro.datamodel.Profile;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.LoadingDialog;
import com.zentaro.ui.SimpleClickListener;
import com.zentaro.ui.Util;
import com.zentaro.ui.fragments.SignIn;
import com.zentaro.ui.fragments.SignUpEmail;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.MD5;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpSession represents the logged in user data.
 */
public class SpSession {

	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Created on the first call to singleton() and returned by every later call.
	 */
	private static SpSession singleton = null;
	/**
	 * Receives the server reply to an external login; its activityRef must be set by loginExternal
	 * before completeLogin runs, because completeLogin and the reply handling both read it.
	 */
	public ExternalSignInListener externalSignInListener = new ExternalSignInListener();
	private static final String TAG = "SpSession";
	/* Request code used to invoke sign in user interactions. */
	private static final int RC_SIGN_IN = 0;
	/**
	 * Cached after the first non-null read from the URLEngine property "installationID".
	 */
	private String installationUUID = null;
	private Profile profile = null;
	private boolean sessionActive = false;
	private Destination destination = null;
	private MixpanelAPI mixpanel = null;
	private CallbackManager callbackManager;
	/**
	 * The caller's listener, stored by loginFacebook or loginGooglePlus and notified by
	 * ExternalSignInListener once the server answers.
	 */
	private ConnectionListener loginListener = null;
	/**
	 * Set to "mail", "facebook" or "googleplus" by the login methods; sent to the server as
	 * externalType and checked by onStart and onStop.
	 */
	private String loginType = null;
	/**
	 * Null until setProfile runs; the property getters treat null as an empty table.
	 */
	private Hashtable<String, String> sessionProperties;

	LoadingDialog loadingDialog;

	/**
	 * Filled by the provider callbacks, then read by completeLogin for the request and by
	 * ExternalSignInListener to build the Profile.
	 */
	private String externalEmail;
	private String externalID;
	private String externalName;
	private String externalBirthday;
	private String externalGender;

	private String externalLocale;
	private String externalProfileImage;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * True while a Google resolution intent is running; onConnectionFailed ignores failures during
	 * that time, and onActivityResult clears the flag.
	 */
	private boolean mIntentInProgress;
	/**
	 * Last failed Google connection, stored by onConnectionFailed just before resolveSignInError
	 * reads it.
	 */
	private ConnectionResult mConnectionResult;
	private final static int REQUEST_RESOLVE_ERROR = 1001;

	private boolean mSignInClicked;

	private boolean mResolvingError = false;

	/**
	 * private constructor avoids instances from outsides. Call singleton() to
	 * get object.
	 */
	private SpSession() {
		// Because a Destination is set here, the lazy default in getDestination only applies after
		// setDestination(null).
		setDestination(new Destination());
	}

	/**
	 * Method to clear user and credentials from SharedPreferences in activity
	 * context.
	 */
	public static void clearUser(Activity activity) {
		// Removes only the "user_id" preference; the login type, email and password written by
		// saveLogin remain.
		ZentaroApplication application = (ZentaroApplication) activity
				.getApplication();
		application.clearSharedPreference("user_id");
	}

	/**
	 * Copies the Graph user into the external fields and then runs completeLogin. A null user or a
	 * JSON error reports failure through externalSignInListener, which also dismisses the loading
	 * dialog.
	 */
	private void completeFacebookLogin(final Activity activity, JSONObject user) {
		try {
			if (user != null) {
				// name and id are required: getString throws JSONException when a key is missing,
				// which sends control to the catch block.
				setExternalName(user.getString("name"));
				setExternalID(user.getString("id"));

				// Email is optional and stays null when the Graph user has no "email" key.
				String email = null;
				if (user.has("email")) {
					email = user.getString("email");
				}
				setExternalEmail(email);

				// The picture URL is built from the id; for example, id 123 gives
				// .../123/picture?type=large.
				final String profilePicUrl = "http://graph.facebook.com/"
						+ externalID + "/picture?type=large";
				setExternalProfileImage(profilePicUrl);

				if (user.has("locale")) {
					setExternalLocale(user.getString("locale"));
				}
				if (user.has("gender")) {
					String gender = user.getString("gender");
					if (gender != null) {
						// "male" maps to "2" and any other value to "1". A missing key leaves
						// whatever value an earlier login set.
						setExternalGender("" + ((gender.equals("male")) ? 2 : 1));
					}
				}
				if (user.has("birthday")) {
					setExternalBirthday(user.getString("birthday"));
				}

				completeLogin();

			} else {
				ConnectionResponse response = new ConnectionResponse();
				response.setTextData("Error Facebook User");
				externalSignInListener.connectionFailed(response);

			}
		} catch (JSONException e) {
			Log.e("SpSession", "Facebook login", e);
			ConnectionResponse response = new ConnectionResponse();
			response.setTextData("Error Facebook User");
			externalSignInListener.connectionFailed(response);
			Util.showAlert(
					activity,
					ResourceHelper
							.singleton()
							.getI18nString("app_message_error_connection_problem"));
		}
	}

	/**
	 * Identifies the Mixpanel person by external id when Mixpanel exists. It then builds the query
	 * parameters and sends them to the LoginFacebook URL for both providers, with the reply going
	 * to externalSignInListener.
	 */
	private void completeLogin() {

		final String email = getExternalEmail();
		if (getMixpanel() != null) {
			MixpanelAPI.People people = getMixpanel().getPeople();
			people.identify(getExternalID());
			people.set("name", getExternalName());
			if (email != null) {
				people.set("email", getExternalEmail());
			}
		}

		// Hashtable throws NullPointerException on a null value, so external id and login type
		// must be set before this runs; the optional fields are each guarded.
		Hashtable<String, String> conDetails = new Hashtable<String, String>();
		if (email != null) {
			conDetails.put("username", email);
		}
		conDetails.put("fbid", getExternalID());
		conDetails.put("externalType", getLoginType());
		if (getExternalName() != null) {
			conDetails.put("realname", getExternalName());
		}

		if (getExternalGender() != null) {
			conDetails.put("gender", getExternalGender());
		}

		if (getExternalBirthday() != null) {
			conDetails.put("birthday", getExternalBirthday());
		}

		// The activity comes from the weak reference set in loginExternal, and the LoginFacebook
		// string resource is the URL template filled with conDetails.
		String url = URLEngine
				.parseURL(((Activity) this.externalSignInListener.activityRef
						.get()).getResources().getString(
						R.string.LoginFacebook), conDetails);
		ConnectionRequest request = new ConnectionRequest(1, url,
				this.externalSignInListener);
		ServerRequestSolver.singleton().request(request, 0);
	}

	/**
	 * Shows a non-cancelable alert with the unknown-error text and an OK button that only closes
	 * the dialog.
	 */
	public static void onLoginError(Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(
				ResourceHelper.singleton().optI18nString("unknownMsgKey"))
				.setCancelable(false)
				.setNegativeButton(
						ResourceHelper.singleton().optI18nString("okBtnKey"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Starts ZentaroLogin with startPoint "signup" and request code 1, so the result returns to
	 * pactivity's onActivityResult.
	 */
	public static void openSignUp(FragmentActivity pactivity) {
		Intent signUpIntent = new Intent(pactivity.getBaseContext(),
				ZentaroLogin.class);
		signUpIntent.putExtra("startPoint", "signup");
		pactivity.startActivityForResult(signUpIntent, 1);

	}

	// Starts the resolution of the stored Google connection failure, if it has one.
	private void resolveSignInError(Activity activity) {
		// mConnectionResult must already be set, which onConnectionFailed does before calling
		// this.
		if (mConnectionResult.hasResolution()) {
			try {
				// The flag is set before launching, so Google failures reported while the
				// resolution screen is open are ignored.
				mIntentInProgress = true;
				activity.startIntentSenderForResult(mConnectionResult
						.getResolution().getIntentSender(), RC_SIGN_IN, null,
						0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// If the intent cannot be sent, the flag is cleared and the client reconnects,
				// which can lead back to onConnectionFailed.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		} else {
			// With no resolution available, the failure goes to externalSignInListener, which
			// dismisses the dialog and informs the caller.
			ConnectionResponse response = new ConnectionResponse();
			response.setTextData("Error Google User");
			externalSignInListener.connectionFailed(response);
		}
	}

	/**
	 * Writes login_type plus the email and password only when they are non-null. loginEmail calls
	 * this with "none" and nulls after a failed login.
	 */
	public static void saveLogin(Activity activity, String type, String name,
			String pass) {
		Hashtable<String, String> settings = new Hashtable<String, String>();

		settings.put("login_type", type);

		if (name != null) {
			settings.put("email", name);
		}
		if (pass != null) {
			settings.put("password", pass);
		}

		ZentaroApplication application = (ZentaroApplication) activity
				.getApplication();
		application.setSharedPreferenceString(settings);
		AppTracking.deviceTrack(activity, "online");
	}

	public static SpSession singleton() {
		if (singleton == null) {
			singleton = new SpSession();

		}
		return singleton;
	}

	/**
	 * Places a SignIn fragment into android.R.id.content under the tag "signIn" by firing a
	 * SimpleClickListener with the decor view; transitionToSignUp does the same for SignUpEmail
	 * but passes a null view.
	 */
	public static void transitionToSignIn(FragmentActivity pactiviy) {

		new SimpleClickListener(pactiviy, new SignIn(), "signIn",
				android.R.id.content).onClick(pactiviy.getWindow().getDecorView());

	}

	public static void transitionToSignUp(FragmentActivity pactiviy) {

		new SimpleClickListener(pactiviy, new SignUpEmail(), "signUp",
				android.R.id.content).onClick(null);

	}

	/**
	 * Stores only the profile id under "user_id", the same key that clearUser removes.
	 */
	public static void writeUser(ZentaroApplication application, Profile profile) {
		Hashtable<String, String> settings = new Hashtable<String, String>();

		settings.put("user_id", profile.getId());
		application.setSharedPreferenceString(settings);
	}

	/**
	 * Resets the profile, external id and email, and the session properties, and blanks the
	 * URLEngine userID. sessionActive, login type and the other external fields keep their values.
	 */
	public void clearSessionData() {
		profile = null;
		externalID = null;
		externalEmail = null;
		if (sessionProperties != null) {
			sessionProperties.clear();
		}
		sessionProperties = null;
		URLEngine.addProperty("userID", "");
	}

	/**
	 * Called from GooglePlusListener.onConnected. Gender code 0 maps to "2" and any other code to
	 * "1"; the account name becomes the email before completeLogin sends the request.
	 */
	public void completeGooglePlusLogin(GoogleApiClient client) {
		// connection successful. Read the user's data and complete the login
		Person user = Plus.PeopleApi.getCurrentPerson(client);

		setExternalID(user.getId());
		setExternalName(user.getDisplayName());
		setExternalBirthday(user.getBirthday());
		setExternalGender(""
				+ ((user.getGender() == 0) ? 2 : 1));

		setExternalEmail(Plus.AccountApi.getAccountName(client));

		completeLogin();
	}

	protected void dismissLoadingProgressDialog() {
		// hide progress
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Passes a null activity to the lazy default lookup.
	 */
	public Destination getDestination() {
		return getDestination(null);
	}

	public Destination getDestination(Activity activity) {
		if (this.destination == null) {
			this.destination = Destination.getDefaultInstance(activity);
		}
		return this.destination;
	}

	public String getExternalBirthday() {
		return externalBirthday;
	}

	public String getExternalEmail() {
		return externalEmail;
	}

	public String getExternalGender() {
		return externalGender;
	}

	public String getExternalID() {
		return externalID;
	}

	public String getExternalLocale() {
		return externalLocale;
	}

	public String getExternalName() {
		return externalName;
	}

	public String getExternalProfileImage() {
		return externalProfileImage;
	}

	public String getInstallationUUID() {
		if (installationUUID == null) {
			installationUUID = URLEngine.getProperty("installationID");
		}
		return installationUUID;
	}

	public String getLoginType() {
		return loginType;
	}

	public MixpanelAPI getMixpanel() {
		return this.mixpanel;
	}

	public Profile getProfile() {
		return profile;
	}

	/**
	 * Returns null when no profile has been set yet or the key is absent.
	 */
	public String getSessionProperty(String propName) {
		return (sessionProperties == null) ? null : sessionProperties
				.get(propName);
	}

	/**
	 * Creates the Mixpanel instance for the given token if there is none yet.
	 */
	public void initMixpanel(Context mContext, String token) {
		try {
			if (mixpanel == null) {

				// Runs only on the first successful initialization, because the null check skips
				// later calls.
				final int FlushInterval = 5000;
				MixpanelAPI.setFlushInterval(mContext, FlushInterval);

				// Get your MixpanelAPI instance
				Log.i(TAG, token);
				mixpanel = MixpanelAPI.getInstance(mContext, token);
			}

		} catch (Exception e) {
			// Any failure is only logged; mixpanel stays null, and completeLogin then skips
			// analytics.
			Log.e("Zentaro.getMixpanel", "I can't get Instance of Mixpanel", e);
		}
	}

	public boolean isDestinationDataAvailable() {
		return (destination != null);
	}

	public boolean isSessionActive() {
		return sessionActive;
	}

	public boolean isSessionProperty(String propName) {
		return (sessionProperties == null) ? false : sessionProperties
				.containsKey(propName);
	}

	/**
	 * Sends the username and hashed password to the Login URL. The inner listener updates the
	 * session before it forwards the outcome to the caller's listener, which may be null.
	 */
	public final void loginEmail(final Activity activity, String mail,
			String password, final ConnectionListener listener) {
		setLoginType("mail");

		Hashtable<String, String> conDetails = new Hashtable<String, String>();
		conDetails.put("username", mail);
		// The password passes through MD5.getHashFromString, so only the result goes into the
		// request.
		String hash = MD5.getHashFromString(password);
		conDetails.put("password", hash);

		String url = URLEngine.parseURL(activity.getResources().getString(
				R.string.Login), conDetails);
		ConnectionRequest request = new ConnectionRequest(1, url,
				new ConnectionListener() {

					@Override
					public void connectionFailed(ConnectionResponse error) {
						Log.e("SignIn",
								"Connection failed: "
										+ error.getResponseCode());
						// On failure the stored login is reset to type "none" with no credentials,
						// and the menu is refreshed before the caller is told.
						saveLogin(activity, "none", null, null);
						updateSessionActive(activity);

						if (listener != null) {
							listener.connectionFailed(error);
						}
					}

					@Override
					public void connectionSucceeded(ConnectionResponse response) {
						try {

							String data = response.getTextData();

							// The reply body is parsed as Profile JSON. The profile is then set,
							// its id written to preferences, the session marked active and the
							// menu reloaded, in that order.
							Profile temp = Profile
									.parse(new JSONObject(data));
							setProfile(activity, temp);
							writeUser((ZentaroApplication) activity
									.getApplication(), temp);

							setSessionActive(true);
							updateSessionActive(activity);

							if (listener != null) {
								listener.connectionSucceeded(response);
							}

						} catch (JSONException e1) {
							Log.e("SignIn",
									"Exception parsing category json - json exception",
									e1);

							// Parse errors are routed to this listener's own connectionFailed, so
							// they take the same reset path as network failures.
							connectionFailed(response);
						} catch (Exception e2) {
							Log.e("SignIn",
									"Exception parsing category json - general",
									e2);

							connectionFailed(response);
						}

					}

				});

		ServerRequestSolver.singleton().request(request, 0);
	}

	/**
	 * The activity reference and loading dialog are set before the provider flow starts, because
	 * later callbacks read the reference and dismiss the dialog.
	 */
	public final void loginExternal(FragmentActivity activity,
			ConnectionListener listener, String type) {
		setLoginType(type);
		this.externalSignInListener.activityRef = new WeakReference<FragmentActivity>(
				activity);
		showLoadingProgressDialog(activity);

		if ("facebook".equals(type)) {
			loginFacebook(activity, listener);
		} else if ("googleplus".equals(type)) {
			loginGooglePlus(activity, listener);
		}

	}

	/**
	 * Creates a new CallbackManager for each attempt, which onActivityResult forwards results to.
	 * Login is started and then the callback registered, and the caller's listener is kept for
	 * ExternalSignInListener.
	 */
	private final void loginFacebook(final Activity activity,
			final ConnectionListener listener) {
		final LoginManager mLoginManager;
		callbackManager = CallbackManager.Factory.create();
		mLoginManager = LoginManager.getInstance();
		mLoginManager.logInWithReadPermissions(activity,
				Arrays.asList("public_profile", "email", "user_birthday","user_friends"));
		// Both cancel and error report the text "Login canceled" through externalSignInListener.
		mLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel() {
				Log.e("SpSession", "facebook login canceled");
				ConnectionResponse error = new ConnectionResponse();
				error.setTextData("Login canceled");
				externalSignInListener.connectionFailed(error);
			}

			@Override
			public void onError(FacebookException exception) {
				Log.e("SpSession", "facebook login failed error", exception);
				ConnectionResponse error = new ConnectionResponse();
				error.setTextData("Login canceled");
				externalSignInListener.connectionFailed(error);
			}

			@Override
			public void onSuccess(LoginResult loginResult) {

				// On success a Graph "me" request runs asynchronously for the listed fields, and
				// its completion hands the user object, which may be null, to
				// completeFacebookLogin.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject user,
									GraphResponse response) {
								Log.v("LoginActivity", response.toString());
								completeFacebookLogin(activity, user);
							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields",
						"id,name,email,gender, birthday");
				request.setParameters(parameters);
				request.executeAsync();

			}
		});

		// Ok store the listener...
		this.loginListener = listener;
	}

	/**
	 * Builds a fresh Google client with this listener on each attempt and connects unless it is
	 * already connecting. onConnected then completes the login, and onConnectionFailed tries a
	 * resolution.
	 */
	private final void loginGooglePlus(Activity activity,
			ConnectionListener listener) {

		this.mIntentInProgress = false;
		GooglePlusListener googlePlusHandler = new GooglePlusListener();
		googlePlusHandler.initGoogleApiClient(activity);
		// Set before connect so that onConnectionFailed can reach the activity to launch a
		// resolution.
		googlePlusHandler.activityRef = new WeakReference<Activity>(activity);

		if (!mGoogleApiClient.isConnecting()) {
			googlePlusHandler.connect();
		}

		// Ok store the listener...
		this.loginListener = listener;
	}

	/**
	 * Every result first goes to the Facebook callback manager when one exists. Request code 0
	 * equals RC_SIGN_IN, so a finished Google resolution clears both flags and reconnects the
	 * client.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, responseCode, data);
		}
		if (requestCode == 0) {
			mIntentInProgress = false;
			mResolvingError = false;
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {

	}

	public void onDestroy() {

	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Reconnects the Google client only when the current login type is googleplus and a client was
	 * built.
	 */
	public void onStart(Context context) {
		if (loginType == "googleplus") {
			if (mGoogleApiClient != null) {

				mGoogleApiClient.connect();

			} else {
				Log.e(TAG, "GoogleApiClient not init");
			}
		}
	}

	public void onStop() {
		if (loginType == "googleplus") {
			if (mGoogleApiClient != null) {

				if (mGoogleApiClient.isConnected()) {
					mGoogleApiClient.disconnect();
				}
			}
		}

	}

	/**
	 * Loads the profile from shared preferences and publishes its id as the URLEngine userID.
	 * sessionProperties and sessionActive are left as they are.
	 */
	public void restoreUser(ZentaroApplication application) {

		profile = Profile.readFromPreferences(ZentaroApplication
				.getSharedPreferences(application));
		URLEngine.addProperty("userID", profile.getId());
	}

	/**
	 * Sends the current profile's name, gender, language and birthday to the UserSet URL. The
	 * request has a null listener, so its reply is not handled here.
	 */
	public void sendUserInfo(Activity activity) {
		SpSession session = SpSession.singleton();
		Profile profile = session.getProfile();
		Hashtable<String, String> data_table = new Hashtable<String, String>();

		String realname = profile.getRealname();
		String realName = (realname == null) ? "" : realname;
		data_table.put("realName", realName);
		if (profile.getGender() != null) {
			data_table.put("gender", profile.getGender());
		}
		data_table.put("languageID",
				Integer.toString(profile.getLanguageId()));
		String birthday = profile.getBirthday();

		if (birthday != null) {
			// Splits on "-" and falls back to "/" when that does not give three parts. For
			// example, "1990-05-21" or "1990/05/21" becomes "21-05-1990"; other shapes omit the
			// birthday.
			String[] splittedBD = birthday.split("-");
			if (splittedBD == null || splittedBD.length != 3) {
				splittedBD = birthday.split("/");
			}

			if (splittedBD != null && splittedBD.length == 3) {

				String day = splittedBD[2];
				String month = splittedBD[1];
				String year = splittedBD[0];

				String bd = day + "-" + month + "-" + year;
				data_table.put("birthday", bd);
			}
		}

		String url = activity.getString(R.string.UserSet);

		url = URLEngine.parseURL(url, data_table);

		ConnectionRequest request = new ConnectionRequest(0, url, null);
		ServerRequestSolver.singleton().request(request, 0);
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public void setExternalBirthday(String externalBirthday) {
		this.externalBirthday = externalBirthday;
	}

	public void setExternalEmail(String externalEmail) {
		this.externalEmail = externalEmail;
	}

	public void setExternalGender(String externalGender) {
		this.externalGender = externalGender;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public void setExternalLocale(String locale) {
		this.externalLocale = locale;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	public void setExternalProfileImage(String externalProfileImage) {
		this.externalProfileImage = externalProfileImage;
	}

	public void setInstallationUUID(String installationUUID) {
		this.installationUUID = installationUUID;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	/**
	 * Replaces sessionProperties with a new empty table after clearing the old one, and publishes
	 * the profile id as the URLEngine userID for later requests.
	 */
	public void setProfile(Activity activity, Profile profile) {
		this.profile = profile;

		if (sessionProperties != null) {
			sessionProperties.clear();
		}

		sessionProperties = new Hashtable<String, String>();

		URLEngine.addProperty("userID", profile.getId());
	}

	public void setSessionActive(boolean sessionActive) {
		this.sessionActive = sessionActive;
	}

	/**
	 * Each call replaces the stored dialog, so dismissLoadingProgressDialog closes only the most
	 * recent one.
	 */
	protected void showLoadingProgressDialog(Activity activity) {
		this.loadingDialog = new LoadingDialog(ResourceHelper.singleton()
				.optI18nString("loadingKey"));
		this.loadingDialog.show(activity);
	}

	/**
	 * Looks up the main Zentaro activity held by the application and reloads its left menu; it
	 * does nothing when that activity or its menu is absent.
	 */
	public void updateSessionActive(Activity activity) {
		Zentaro zentaro = ((ZentaroApplication) activity.getApplication())
				.getZentaroActivity();

		if (zentaro != null) {
			updateSessionActive(zentaro);
		}

	}

	public void updateSessionActive(Zentaro zentaro) {

		if (zentaro != null && zentaro.getLeftMenu() != null) {
			zentaro.getLeftMenu().reloadMenu();
		}

	}

	/**
	 * Handles the server reply to completeLogin. It dismisses the loading dialog on both paths and
	 * either finishes the session or opens sign-up.
	 */
	private class ExternalSignInListener implements ConnectionListener {

		WeakReference<FragmentActivity> activityRef;

		@Override
		public void connectionFailed(ConnectionResponse error) {
			dismissLoadingProgressDialog();

			Log.e(".connectionFailed",
					"Error connecting to external sign in. Response: "
							+ error.getTextData());

			if (loginListener != null) {
				loginListener.connectionFailed(error);
			}

		}

		@Override
		public void connectionSucceeded(final ConnectionResponse response) {
			// hide progress dialog
			dismissLoadingProgressDialog();

			try {
				String data = response.getTextData();

				JSONObject jUser = new JSONObject(data);

				// The reply must contain errorCode and description; a missing key throws, and the
				// catch then opens sign-up.
				int errorNumber = jUser.getInt("errorCode");
				String description = jUser.getString("description");

				// errorCode 0 means the account exists. The Profile takes its id from the reply
				// and everything else from the external fields, with the profile image used for
				// both image and thumb.
				if (errorNumber == 0) {

					SpSession session = SpSession.singleton();

					Profile profile = new Profile();
					profile.setId(jUser.getString("id"));
					profile.setUsername(session.getExternalEmail());
					profile.setRealname(session.getExternalName());
					profile.setImage(session.getExternalProfileImage());
					profile.setThumb(session.getExternalProfileImage());
					profile.setGender(getExternalGender());
					profile.setBirthday(getExternalBirthday());

					SpSession.singleton()
							.setProfile(activityRef.get(), profile);
					SpSession.singleton().setSessionActive(true);

					SpSession.writeUser(
							(ZentaroApplication) activityRef.get()
									.getApplication(), profile);

					updateSessionActive(activityRef.get());

					// Pushes the new profile's name, gender and birthday to the server before the
					// caller is notified.
					sendUserInfo(activityRef.get());

					if (loginListener != null) {
						loginListener.connectionSucceeded(response);
					}

				} else {
					// A nonzero errorCode opens the sign-up screen, and the caller's listener is
					// not notified.
					openSignUp(activityRef.get());
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception parsing facebook signin json");
				openSignUp(activityRef.get());
			}

		}
	}

	/**
	 * Bridges Google client callbacks into the session: a connection completes the login, a
	 * failure starts a resolution, and a suspension reconnects.
	 */
	private class GooglePlusListener implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		WeakReference<Activity> activityRef;

		@Override
		public void onConnected(Bundle connectionHint) {

			if (mGoogleApiClient != null) {
				singleton().completeGooglePlusLogin(mGoogleApiClient);
			}

			Log.v(TAG, "onConnected");

		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {

			dismissLoadingProgressDialog();

			// Failures are ignored while a resolution intent is running; otherwise the result is
			// stored and resolved.
			if (!mIntentInProgress) {
				// Store the ConnectionResult for later usage
				mConnectionResult = result;

				resolveSignInError(activityRef.get());
			}

		}

		@Override
		public void onConnectionSuspended(int cause) {

			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		}

		/**
		 * Builds the shared mGoogleApiClient with the Plus API and login scope, registering this
		 * object for both connection and failure callbacks.
		 */
		private void initGoogleApiClient(Context activity) {

			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		}

		public void connect() {
			mGoogleApiClient.connect();
		}
	}

}
