// Stand-in for Google+ sign-in (play-services-plus, not served): an API whose client finds no account, so a sign-in can't complete.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {
    private static final Api.ClientKey<PlusClient> KEY = new Api.ClientKey<>();
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API", new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
        @Override
        public PlusClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                      GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
            return new PlusClient(looper);
        }
    }, KEY);
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    /** The signed-in user's profile; there is none while no sign-in has completed. */
    public static final People PeopleApi = new People() {
        public Person getCurrentPerson(GoogleApiClient client) { connected(client); return null; }
    };
    /**
     * Checks the connection, then gives null, where Google+ gave the signed-in account's name.
     */
    public static final Account AccountApi = new Account() {
        public String getAccountName(GoogleApiClient client) { connected(client); return null; }
    };

    private Plus() { }

    private static void connected(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /** A client with no account to sign in with: every connection attempt fails with SIGN_IN_REQUIRED. */
    static final class PlusClient implements Api.Client {
        private boolean connecting;
        private final Handler handler;
        PlusClient(Looper looper) { handler = new Handler(looper); }
        /** The failure is reported on the client's own thread, as the API requires. */
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            handler.post(new Runnable() {
                public void run() {
                    connecting = false;
                    // The result carries no PendingIntent, so hasResolution() is false and
                    // startResolutionForResult has nothing to launch, unlike a Google sign-in
                    // failure.
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            });
        }
        public void disconnect() { connecting = false; }
        public boolean isConnected() { return false; }
        public boolean isConnecting() { return connecting; }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        public boolean requiresSignIn() { return false; }
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        public boolean requiresAccount() { return false; }
        public boolean requiresGooglePlayServices() { return false; }
        public boolean providesSignIn() { return false; }
        public Intent getSignInIntent() { return null; }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { writer.println(prefix + "Plus: no account"); }
        public IBinder getServiceBrokerBinder() { return null; }
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
        public String getEndpointPackageName() { return "com.google.android.gms"; }
        public int getMinApkVersion() { return 0; }
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
