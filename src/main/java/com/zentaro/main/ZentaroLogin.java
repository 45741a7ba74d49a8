/*
 * Shows either the sign-up or the login screen, chosen from the start-point extra, by looking up a
 * fragment through the tags that ZentaroApplication registers with TabManager. Lifecycle and
 * activity-result callbacks are forwarded to a BaseActivitySupport helper, and creation and
 * results also go to the SpSession singleton. Data reaches the screen through the fragment, while
 * this activity only wires it in and passes events on.
 */
package com.zentaro.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.fragments.BaseFragment;

import org.acra.ACRA;

/**
 * Activity that hosts the login or the sign-up fragment.
 */
public class ZentaroLogin extends FragmentActivity implements
        ZentaroActivity, BaseFragment.OnTopbarUpdateListener {

    private static final String TAG = ZentaroLogin.class.getSimpleName();

    /**
     * Only the value "signup" opens the sign-up screen; any other value, or no extras at all,
     * opens login.
     */
    public static final String EXTRA_START_POINT = "startPoint";
    public static final String EXTRA_RESULT = "result";
    public static final String RESULT_GUEST = "guest";
    public static final String RESULT_REGISTERED = "registered";
    public static final String RESULT_LOGGED = "logged";

    public static void freeMemory() {
        ImageLoader.clearMemoryCache();
    }

    BaseActivitySupport activitySupport = new BaseActivitySupport();

    @Override
    public BaseActivitySupport getActivitySupport() {
        return activitySupport;
    }

    /**
     * Logs the response text on success and drops failures.
     */
    private ConnectionListener ignoreConnectionResult = new ConnectionListener() {

        @Override
        public void connectionFailed(ConnectionResponse connectionReponse) {
        }

        @Override
        public void connectionSucceeded(ConnectionResponse connectionResponse) {
            Log.v("Zentaro",
                    "online/background : " + connectionResponse.getTextData());
        }

    };

    /**
     * Records the failure text in the crash report's custom data so failed setup requests show up
     * in crash reports.
     */
    public void initApp(Bundle savedInstanceState) {
        ConnectionListener connectionListener =

        new ConnectionListener() {

            @Override
            public void connectionFailed(ConnectionResponse response) {
                Log.e("SplashActivity", "initSettings");
                ACRA.getErrorReporter().putCustomData(
                        "Zentaro.SplashActivity.connFail: ",
                        response != null ? response.getTextData() : "No error description");
            }

            @Override
            public void connectionSucceeded(ConnectionResponse response) {
            }
        };

        activitySupport.initActivity(this, connectionListener);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        activitySupport.onActivityResult(requestCode, resultCode, data);

        SpSession.singleton().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activity support is initialized and created before super.onCreate, and the session is
        // set up right after it, so fragments find both ready.
        initApp(savedInstanceState);

        activitySupport.onCreate(this, savedInstanceState);

        super.onCreate(savedInstanceState);

        SpSession.singleton().onCreate(this, savedInstanceState);

        Bundle extras = getIntent().getExtras();

        String fragTag = null;

        if (extras != null) {
            String point = extras.getString(EXTRA_START_POINT);
            if ("signup".equals(point)) {
                fragTag = "signup";
            } else {
                fragTag = "login_act";
            }

        } else {
            fragTag = "login_act";

        }
        // On re-creation the fragment manager restores the fragment it already added, so adding
        // another here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_down,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);

        // The tag must match one registered in ZentaroApplication.initApplication ("login_act" or
        // "signup").
        Fragment loginFragment = TabManager.instantiateFragment(this, fragTag);
        transaction.add(android.R.id.content, loginFragment);
        transaction.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTopbarUpdate(String title, int backgroundColor,
            boolean needsBack) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("Zentaro", "onMemoryLow");
        // Only the image loader's memory cache is cleared.
        freeMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activitySupport.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activitySupport.onResume(this);
    }

    // Puts an entry into the bundle as a workaround for Android issue 19917
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Support hooks run before the framework's onStart here, and before onStop on the way
        // down.
        activitySupport.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        activitySupport.onStop();
        super.onStop();
    }

}
