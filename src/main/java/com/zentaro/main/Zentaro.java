/*
 * Main sliding-menu activity that builds the home screen and routes detail requests from push
 * extras, search intents and results of child activities. In onCreate, lifecycle work is handed to
 * BaseActivitySupport, the background scan service is bound and location permission is requested.
 * Once the initActivity listener reports success, startApp installs the left menu and the home
 * fragments, then opens any detail named by the launch intent. While the activity is resumed,
 * pushReceiver takes push broadcasts and asks the user before opening one. Screen size and several
 * UI flags are static, so every instance shares them.
 */
package com.zentaro.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zentaro.beacon.BackgroundScanService;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.Util;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.DiscoverFragment;
import com.zentaro.ui.fragments.ExploreFragment;
import com.zentaro.ui.fragments.GenericListFragment;
import com.zentaro.ui.fragments.LeftMenuFragment;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.ui.fragments.ServiceProviderView;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.AppTracking;
import com.zentaro.widget.TabbedSequence;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main activity class. Handles the network management for the fragments.
 *
 */
public class Zentaro extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements ZentaroActivity, BaseFragment.OnTopbarUpdateListener {

    /**
     * Request code for the login activity.
     */
    public final static int ACTIVITY_LOGIN = 1;

    /**
     * Type strings matched by showDetail and openPush; any other type, including null, opens
     * nothing in showDetail.
     */
    public final static String DETAIL_TYPE_SPROVIDER = "service_provider";
    public final static String DETAIL_TYPE_OPPORTUNITY = "opportunity";
    public final static String DETAIL_TYPE_EXPERIENCE = "experience";


    public static double IMAGE_SCALE = 1.509433962264151;


    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    private final static String TAG = "Zentaro";
    /**
     * Name of the preferences file; the PREF_ constants below are keys inside it.
     */
    public final static String APP_PREFERENCES = "app_preferences";
    public final static String PREF_USER_ID = "user_id";
    public final static String PREF_LANGUAGE_ID = "language_id";
    public final static String PREF_LANGUAGE_CODE = "language_code";
    public final static String PREF_LOGIN_TYPE = "login_type";
    public final static String PREF_EMAIL = "email";
    public final static String PREF_PASSWORD = "password";
    /**
     * The trailing space is part of the prefix, so keys built from it keep that space before any
     * suffix.
     */
    public final static String PREF_EXPERIENCE_LAST_TIME_PREFIX = "experience_last_time_prefix ";

    public final static String PROPERTY_INSTALLATION_ID = "installation_id";


    public final static boolean DEBUG_INFO_IN_REFRESH_BUTTON = false;

    public final static String LOGIN_MAIL ="mail";
    public final static String LOGIN_FACEBOOK ="facebook";
    public final static String LOGIN_GOOGLEPLUS ="googleplus";
    public final static String LOGIN_NONE ="none";


    /**
     * Fragment tags; initHomeScreen looks up TAB_EXPLORE and TAB_DISCOVER by these tags to find
     * earlier copies.
     */
    public final static String FRAGMENT_LEFT_MENU = "leftMenu";


    public final static String TAB_DISCOVER = "discover";

    public final static String TAB_EXPLORE = "explore";
    public final static String TAB_OPPORTUNITY = "opportunity";
    public final static String TAB_SERVICE_PROVIDER = "service_provider";
    public final static String TAB_PREFERENCES = "preferences";
    public final static String TAB_FAVOURITES = "favourites";
    public final static String TAB_NOTIFICATIONS = "notifications";
    public final static String TAB_MY_COUPONS = "my_coupons";
    public final static String TAB_LOGIN = "login";
    public final static String TAB_LOGIN_ACT = "login_act";
    public final static String TAB_SIGNUP = "signup";
    public final static String TAB_SETTINGS = "settings";
    public final static String TAB_PLANNER = "planner";
    public final static String TAB_ITEM_VIEWER = "itemviewer";


    public static boolean CATEGORY_GALLERY_ENABLED = true;


    /**
     * Intent extra keys read back in onActivityResult and written by showDetail for the experience
     * activity.
     */
    public static String INTENT_EXTRA_ID = "id";
    public static String INTENT_EXTRA_TYPE = "type";

    public final static boolean DEBUG_VISA_READY = false;


    /**
     * Used as the push IntentFilter action only when the package name lookup in onResume fails.
     */
    public final static String FILTER_INTENT_PUSH = "com.zentaro.gcm.GOT_PUSH";
    public final static String FILTER_INTENT_EXPERIENCE = "com.zentaro.GOT_EXPERIENCE";
    public final static boolean DEBUG_ACRA_LOCATION = false;


    public final static String EXTRA_MESSAGE = "Extra_message";
    public final static String PROPERTY_REG_ID = "prop_gcm_reg_id";
    private final static String PROPERTY_APP_VERSION = "V 1.0";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * handleIntent rejects shorter queries: "ab" shows the length dialog, while "abc" opens the
     * search list.
     */
    private static final int MIN_SEARCH_LENGTH = 3;

    /**
     * Request code that onActivityResult sends to the pending WebView file-chooser callbacks.
     */
    public final static int REQUEST_SELECT_FILE = 100;

    public static boolean ENABLE_UPDATE_EXPORT_APP = false;



    /**
     * Static mutable flags shared by every instance; slidindMenuEnabled is read in startApp to
     * pick the touch mode.
     */
    public static boolean bottomBarVisible = false;
    public static int titleColorAtRootLevel = 0xffffffff;
    public static boolean totalOpLabelVisible = false;
    public static boolean slidindMenuEnabled = true;
    /**
     * Set from the default display in onCreate and again in each onResume, so a rotation is picked
     * up on the next resume.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * File-chooser callbacks for WebView uploads; onActivityResult uses the array form on Lollipop
     * and later, the single Uri form before.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public ValueCallback<Uri> uploadSingleMessage;

    /**
     * Counter available for numbering requests.
     */
    AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Set from the "mode" extra in openPush; when it equals "VIEW", onBackPressed skips the
     * close-confirmation toast.
     */
    String pushMode=null;
    /**
     * Receives the lifecycle, permission and init calls that this activity forwards.
     */
    BaseActivitySupport activitySupport = new BaseActivitySupport();
    /**
     * Asks the user whether to open a received push notification.
     */
    final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The receiver is registered with priority 2 in onResume; aborting an ordered
            // broadcast keeps receivers of lower priority from seeing it.
            abortBroadcast();
            // openPush runs only if the user confirms; cancelling drops the intent.
            Util.showAlert(context, ResourceHelper.singleton().optI18nString("pushDialogSubtitleKey"), ResourceHelper.singleton().optI18nString("viewNotificationsKey"), ResourceHelper.singleton().optI18nString("cancelKey"), ResourceHelper.singleton().optI18nString("okBtnKey"), new ActionListener() {
                @Override
                public void actionPerformed() {
                    openPush(intent);
                }

                @Override
                public void actionCanceled() {

                }
            });

        }
    };
    private LeftMenuFragment leftMenu;
    /**
     * True only between onServiceConnected and onServiceDisconnected, or until onDestroy clears
     * it.
     */
    private boolean mBound = false;
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true, because unbinding a
     * connection that was never bound throws.
     */
    private boolean mBindRequested = false;

    @Override
    public BaseActivitySupport getActivitySupport() {
        return activitySupport;
    }

    /**
     * Request code for the experience activity; a result carrying this code is sent straight to
     * showDetail with the returned id and type.
     */
    static int experienceRequestCode = 2;

    /**
     * Tracks the binding to the background scan service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Only the bound state is recorded; the binder itself is not kept.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected.");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };


    /**
     * Holds the close-confirmation toast so that a second back press can cancel it.
     */
    private Toast toast;

    /**
     * Clears only the in-memory image cache; onLowMemory calls this.
     */
    public static void freeMemory() {
        ImageLoader.clearMemoryCache();
    }



    /**
     * Callers get an empty string instead of null when no token is available yet.
     */
    public static String getRegistrationId(Context context) {
        String registrationId = FirebaseInstanceId.getInstance().getToken();
        if (registrationId == null) {
            return "";
        }
        return registrationId;
    }



    /**
     * onNewIntent is received when launched a second time.
     *
     * @param intent Intent used to handle onNewIntent received.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // Replacing the stored intent makes later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles the intents received after calling them.
     *
     * @param intent Intent used to handle onNewIntent received.
     */
    private void handleIntent(final Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchString = intent.getStringExtra("query");
            // A null or too-short query shows the error dialog instead of searching.
            if (searchString!=null && searchString.length()>=MIN_SEARCH_LENGTH) {
                TabManager.changeFragment(this, "search", true, GenericListFragment.newInstance(searchString));
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard after the search list is opened.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                showSearchLengthErrorDialog(this);
            }
        } else {
            // Intents other than search are treated as push intents; openPush does nothing when
            // there are no extras.
            openPush(intent);
            Log.e(TAG, "handleIntent not expected");
        }
    }

    /**
     * Puts ExploreFragment in the root content view and DiscoverFragment in the category area,
     * each under its tab tag, and commits both adds in one transaction. startApp calls it only
     * when there is no saved state.
     */
    private void initHomeScreen() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // An existing fragment tagged TAB_EXPLORE or TAB_DISCOVER is passed to popBackStackImmediate(...) before its
        // replacement is added. Both new fragments go into a single transaction.
        if (supportFragmentManager.findFragmentByTag(TAB_EXPLORE)!=null) {
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the back-stack entry with
            // that name is popped as well.
            supportFragmentManager.popBackStackImmediate(TAB_EXPLORE, 1);
        }
        Fragment fragment = Fragment.instantiate(this, ExploreFragment.class.getName());
        transaction.add(android.R.id.content, fragment, TAB_EXPLORE);
        if (supportFragmentManager.findFragmentByTag(TAB_DISCOVER)!=null) {
            supportFragmentManager.popBackStackImmediate(TAB_DISCOVER, 1);
            Log.d(TAG, "initHomeScreen: Pop_back_stack");
        }
        Fragment discoverFragment = Fragment.instantiate(this, DiscoverFragment.class.getName());
        transaction.add(R.id.category_content_area, discoverFragment, TAB_DISCOVER);

        // commit schedules the transaction asynchronously; the fragments are attached on a later
        // pass of the main thread.
        transaction.commit();

    }


    /**
     * Checks the device is a valid Play Services device
     *
     * @return True in case the device has correct play services. False if not.
     */
    private boolean checkPlayServices() {
        // Any nonzero result returns false. When isUserRecoverableError(resultCode) holds, a dialog with request code
        // 9000 is shown. Otherwise the activity finishes.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
               GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }



    /**
     * For example, manufacturer "Maker" with model "Maker X1" gives "Maker X1", while model "X1"
     * gives "Maker X1" as well.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Sets the device in background, tracking this event.
     */
    private void setDeviceInBackground() {
        // Called from onPause; setDeviceOnline is its counterpart in onResume, so tracking
        // alternates between the two states.
        AppTracking.deviceTrack(this, "standby");
        AppTracking.track("App offline", null);
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Sets the device in online, tracking this event.
     */
    private void setDeviceOnline() {
        AppTracking.deviceTrack(this, "online");
        AppTracking.track("App online", null);
        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }



    /**
     * Opportunity and service-provider ids must be decimal strings, since Integer.parseInt throws
     * NumberFormatException otherwise; openPush catches that case, other callers do not.
     * Opportunity and provider views replace the current fragment, while experiences start
     * TabbedSequence for a result.
     */
    public static void showDetail(final FragmentActivity activity, final String id, final String type) {
        Opportunity opportunity = null;
        if (DETAIL_TYPE_OPPORTUNITY.equals(type)) {


            // Only the id is set on the opportunity; OpportunityView gets nothing else from here.
            opportunity = new Opportunity();
            opportunity.setId(Integer.parseInt(id));
            BaseClickListener.changeFragment(OpportunityView.newInstance(opportunity), activity, null, true);
        } else if (DETAIL_TYPE_SPROVIDER.equals(type)) {
            BaseClickListener.changeFragment(ServiceProviderView.newInstance(Integer.parseInt(id),false), activity, null, true);
        } else if (DETAIL_TYPE_EXPERIENCE.equals(type)) {
            Intent intent = new Intent(activity, TabbedSequence.class);
            intent.putExtra(INTENT_EXTRA_ID, id);
            intent.putExtra(INTENT_EXTRA_TYPE, type);
            // The result comes back to onActivityResult under experienceRequestCode.
            activity.startActivityForResult(intent,experienceRequestCode);
        }

    }

    /**
     * Shows a single-button alert whose texts come from ResourceHelper by key, with a string
     * resource passed alongside each key; the button only dismisses the dialog.
     */
    public static void showSearchLengthErrorDialog(Context context) {
        Resources resources = context.getResources();
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(ResourceHelper.singleton().optI18nString("searchKey", resources.getString(R.string.connection_error_title)))
                .setMessage(ResourceHelper.singleton().optI18nString("searchNumberOfCharsKey", resources.getString(R.string.connection_error_body)))
                .setPositiveButton(ResourceHelper.singleton().optI18nString("okBtnKey", resources.getString(R.string.connection_error_tryagain)),
                        new DialogInterface.OnClickListener() {
                            /**
                             * This method will be invoked when a button in the dialog is
                             * clicked.
                             * @param dialog The dialog that received the click.
                             * @param which  The button that was clicked (ex.
                             *               BUTTON1) or the position of the item clicked.
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                ).show();
    }

    /**
     * Writes the static fields, so getScreenWidth and getScreenHeight give the same values for
     * every instance.
     */
    private void updateScreenSize(Display display) {
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first passed to SpSession, and then handled here by request code.
        SpSession.singleton().onActivityResult(requestCode, resultCode, data);
        String id = null;
        String type = null;

        if (data!=null) {
            id = data.getStringExtra(INTENT_EXTRA_ID);
            type = data.getStringExtra(INTENT_EXTRA_TYPE);
        }

        // For code 100, the pending chooser callback receives the picked file, or null when the
        // result is not RESULT_OK or there is no data. It then returns without touching the other
        // branches.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMessage == null)
                    return;
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            } else {
                if (uploadSingleMessage == null)
                    return;
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                uploadSingleMessage.onReceiveValue(result);
            }
            uploadMessage = null;
        } else if (requestCode == experienceRequestCode){
            showDetail(id, type);
        } else{
            // Results from any other request code open a detail only if they carry an id; a
            // missing type again matches nothing in showDetail.
            if (data!=null && data.getStringExtra(INTENT_EXTRA_ID)!=null){
                showDetail(this, data.getStringExtra(INTENT_EXTRA_ID), data.getStringExtra(INTENT_EXTRA_TYPE));
            }

            // A "guest" result toggles the sliding menu.
            if (data!=null && data.getStringExtra("result")!=null && "guest".equals(data.getStringExtra("result"))){
                getSlidingMenu().toggle();
            }
        }

    }

    @Override
    public void onBackPressed() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Example: with an empty back stack and the last press more than 4000 ms ago, the toast
        // shows and the time is stored. A second press within 4 seconds takes the else branch and
        // reaches super.onBackPressed.
        if (!"VIEW".equals(pushMode) && supportFragmentManager.getBackStackEntryCount()==0 && lastBackPressTime<(System.currentTimeMillis()-4000L)) {
            toast = Toast.makeText(this, ResourceHelper.singleton().getI18nString("App_message_closeApp"), Toast.LENGTH_SHORT);
            toast.show();
            lastBackPressTime=System.currentTimeMillis();
        } else {
            if (toast!=null) {
                toast.cancel();
            }
            // The cast assumes the fragment in the category area is a BaseFragment.
            BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.category_content_area);
            if (currentFragment instanceof WebViewFragment){
                // goBack returning true means the web view moved back in its own history, so the
                // activity stays where it is.
                if (((WebViewFragment)currentFragment).goBack()){
                    // the web view handled the back navigation itself
                } else{
                    super.onBackPressed();
                }
            }   else {
                super.onBackPressed();
            }


        }

    }

    /**
     * Zero at start, so the first back press on an empty stack always shows the toast.
     */
    private long lastBackPressTime=0;

    /**
     * Listener that logs successes at verbose level and ignores failures.
     */
    private ConnectionListener ignoreConnectionResult = new ConnectionListener() {
        @Override
        public void connectionFailed(ConnectionResponse response) {

        }

        @Override
        public void connectionSucceeded(ConnectionResponse response) {
            Log.v(TAG, "online/background : " + response.getTextData());
        }
    };


    /**
     * Set in startApp, so this is null until initialization succeeds, unless setLeftMenu was
     * called earlier.
     */
    public LeftMenuFragment getLeftMenu() {
        return leftMenu;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "onMemoryLow");
        freeMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activitySupport.onPause(this);
        // The receiver is unregistered here and registered again in onResume. Unregistering a
        // receiver that is not registered throws, and the catch logs that case instead of failing
        // the pause.
        setDeviceInBackground();

        try {
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            Log.e(TAG, "unregister Receiver", e);
        }
    }

    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Permission results go only to activitySupport, which handles the request made in
        // onCreate.
        activitySupport.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "restart");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The value is read and dropped; the key is the one written in onSaveInstanceState.
        savedInstanceState.getString("WORKAROUND_FOR_BUG_19917_KEY");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the static screen size on every resume.
        updateScreenSize(getWindowManager().getDefaultDisplay());
        Log.v(TAG, "screen size: " + screenWidth + "x" + screenHeight);
        activitySupport.onResume(this);
            setDeviceOnline();
        // The package name replaces this default as the broadcast action; the default stays only
        // if getPackageInfo throws.
        String packageName = FILTER_INTENT_PUSH;
        try {
            packageName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package Name.", e);
        }

        final IntentFilter pushFilter = new IntentFilter(packageName);
        // Priority matters only for ordered broadcasts, where it decides when this receiver runs
        // relative to others.
        pushFilter.setPriority(2);
        registerReceiver(pushReceiver, pushFilter);

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // A fixed entry, so the saved bundle always holds at least one key.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // activitySupport is started before super.onStart, and stopped before super.onStop.
        activitySupport.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        activitySupport.onStop();
        super.onStop();
    }

    @Override
    public void onTopbarUpdate(final String title, final int buttonsVisibility, final boolean backActionVisibility) {
        // Only an ExploreFragment in the root content view is updated; if any other fragment or
        // none is there, the call has no effect.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (currentFragment != null && currentFragment instanceof ExploreFragment) {
            ExploreFragment efc = (ExploreFragment) currentFragment;
            efc.updateTopbarButtons(buttonsVisibility);
            efc.updateTitle(title);
        }
    }

    public void setLeftMenu(LeftMenuFragment menu) {
        leftMenu = menu;
    }

    public void showDetail(final String id, final String type) {
        showDetail(this, id, type);
    }

    /**
     * Runs from the initActivity success callback, after onCreate has set the content and menu
     * layouts.
     */
    @SuppressWarnings("deprecation")
    public void startApp(Bundle savedInstanceState) {
        leftMenu = new LeftMenuFragment();
        // replace puts the menu in the menu frame and drops any fragment already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftMenu).commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        // Chooses the SlidingMenu touch mode: 0 when slidindMenuEnabled is true, 2 when it is
        // false.
        if (slidindMenuEnabled) {
            sm.setTouchModeAbove(0);
        }else{
            sm.setTouchModeAbove(2);
        }
        // After a restore, the fragment manager brings the fragments back itself, so the home
        // screen is built only on a fresh start.
        if (savedInstanceState == null) {
            initHomeScreen();
        }
        // Opens the detail named by the launch intent, if it has extras.
        openPush(getIntent());
    }

    /**
     * Opens the detail referenced by the intent extras.
     * @param intent Intent whose extras describe the detail to open.
     */
    private void openPush(final Intent intent) {
        // Example: extras {opportunity_id "42", mode "VIEW"} give type null, id "42" and pushMode
        // "VIEW". The type then defaults to opportunity, and showDetail opens OpportunityView with
        // id 42.
        final Bundle extras = intent.getExtras();
        Log.d(TAG, "Checking Extras:");
        if (extras != null) {
            Log.d(TAG, "Found Extras: " + extras.toString());
            Log.d(TAG, "Extras type:" + extras.getString("type"));
            Log.d(TAG, "Extras mode:" + extras.getString("mode"));
            Log.d(TAG, "Extras id:" + extras.getString("id"));

            try {
                String id;
                String type = extras.getString("type");



                // Only experiences read "id"; every other type, including a missing one, reads
                // "opportunity_id" and sets pushMode.
                if (type!=null && DETAIL_TYPE_EXPERIENCE.equals(type)){
                    id = extras.getString("id");
                }else {
                    id = extras.getString("opportunity_id");
                    pushMode = extras.getString("mode");
                    extras.getString("push_id");
                }

                // The default is applied after choosing the id key, so a push without a type still
                // uses "opportunity_id".
                if (type==null){
                    type = DETAIL_TYPE_OPPORTUNITY;
                }
                if (id != null) {
                    showDetail(this, id, type);
                } else {
                    Log.e(TAG, "openOpportunity is empty. Extras: " + extras);
                }
            } catch (Exception e) {
                Log.e(TAG, "analizing parse opportunity", e);
            }
        }
    }

    /**
     * The SpiceManager is owned by activitySupport; this only exposes it.
     */
    public com.octo.android.robospice.SpiceManager getSpiceManager() {
        return activitySupport.getSpiceManager();
    }

    /**
     * The home UI is built only when activitySupport reports success through this listener; a
     * failure just logs and leaves the screen without its fragments.
     */
    public void initActivity(Bundle savedInstanceState) {
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void connectionFailed(ConnectionResponse response) {
                Log.e("SplashActivity", "initSettings");
            }

            @Override
            public void connectionSucceeded(ConnectionResponse response) {
                startApp(savedInstanceState);
            }
        };
        activitySupport.initActivity(this, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // activitySupport.onCreate runs before super.onCreate, and initActivity follows right
        // after.
        activitySupport.onCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        initActivity(savedInstanceState);
        ((ZentaroApplication) getApplication()).setZentaroActivity(this);
        updateScreenSize(getWindowManager().getDefaultDisplay());
        SpSession.singleton().onCreate(this,savedInstanceState);
        setContentView(R.layout.content_frame);
        setBehindContentView(R.layout.menu_frame);


        TabManager.setSlidingMenu(getSlidingMenu());

        ResourceHelper.singleton().getBooleanResource("beacon_feature");
        // Asks for fine location with request code 1000; a denial shows the GPS alert, and a grant
        // does nothing here.
        BaseActivitySupport.requestPermission(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1000,
                new ActionListener() {
                    @Override
                    public void actionPerformed() {

                    }

                    @Override
                    public void actionCanceled() {
                        Util.showAlert(Zentaro.this, ResourceHelper.singleton().getI18nString("activateGPSKey"));
                    }
                });

        Intent intent = new Intent(this, BackgroundScanService.class);
        // Bound on the application context and released in onDestroy.
        mBindRequested = getApplicationContext().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Mixpanel events are flushed before the activity is torn down, when SpSession has a
        // Mixpanel instance.
        if (SpSession.singleton().getMixpanel()!=null) {
            SpSession.singleton().getMixpanel().flush();
        }
        // Unbinding uses the same application context as the bind in onCreate.
        if (mBindRequested) {
            getApplicationContext().unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }

        super.onDestroy();
    }
}
