/*
 * Firebase instance ID service that, when the push token changes, records it as the "deviceToken"
 * URL property and sends it to the backend through a new BaseActivitySupport, starting its spice
 * manager with the application first.
 */
package com.zentaro.gcm;

import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.net.URLEngine;

public class PushIntentService extends FirebaseInstanceIdService {
    public static final String TAG = "PushIntentService";

    /**
     * Lollipop and later get the dedicated notification icon; older versions fall back to the
     * launcher icon.
     */
    public static int getNotificationIcon() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?R.drawable.ic_notif:R.drawable.ic_launcher;
    }

    public PushIntentService() {
        super();
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed push token: "+refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(String token) {
        URLEngine.addProperty("deviceToken", token);
        BaseActivitySupport activitySupport = new BaseActivitySupport();
        activitySupport.getSpiceManager().start(getApplication());
        activitySupport.sendDeviceTokenToBackend(getApplication(), token);
    }

}
