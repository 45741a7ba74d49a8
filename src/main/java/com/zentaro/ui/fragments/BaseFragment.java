/*
 * Base class for the app's fragments, giving them shared lifecycle, loading-dialog, topbar and
 * login-gate behaviour. On attach the fragment registers for language changes and requires its
 * activity to implement OnTopbarUpdateListener. It calls that listener from onCreateView and
 * updateView with the current title, left-button type and refresh flag. onCreateView builds the
 * subclass content through createView, or shows a login panel when requiresActiveSession is true
 * and no session is active. loadData runs a fixed sequence: start the animation, show the loading
 * dialog, then call loadDataImpl. Each default callback ends by dismissing that dialog and
 * clearing the animation.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Destination;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.main.ZentaroLogin;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.ui.CategoryRequestParams;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.LoadingDialog;
import com.zentaro.ui.SimpleClickListener;
import com.zentaro.ui.Util;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.LanguageListener;
import com.zentaro.utils.LanguageUtils;
import com.zentaro.utils.POIList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements EntityListener, ConnectionListener, LanguageListener {
    public static final String TAG = "BaseFragment";
    /**
     * Left-button codes passed to the topbar listener; a new fragment starts with
     * TYPE_LEFT_BUTTON_NONE.
     */
    public static final int TYPE_LEFT_BUTTON_CUSTOM = 3;
    public static final int TYPE_LEFT_BUTTON_MAP = 1;
    public static final int TYPE_LEFT_BUTTON_NONE = 0;
    public static final int TYPE_LEFT_BUTTON_SHARE = 2;
    private static Context currentContext = null;
    private static AlertDialog.Builder currentDialog = null;
    /**
     * Holds the only loading dialog this fragment tracks; showLoadingProgressDialog dismisses the
     * old one before replacing it.
     */
    LoadingDialog loadingDialog;
    /**
     * Set in onAttach from the activity. It is used by onCreateView and updateView, so both need
     * the fragment to be attached first.
     */
    OnTopbarUpdateListener topbarListener;
    /**
     * These three labels are assigned only when the login panel is built; otherwise they stay null
     * when updateView passes them on for translation.
     */
    private TextView tvGuest;
    private TextView tvLogin;
    private TextView tvSignUpEmail;
    private CategoryRequestParams requestParams = null;
    /**
     * True from onViewCreated until onDestroyView.
     */
    private boolean viewReady = false;
    private int leftButtonType = TYPE_LEFT_BUTTON_NONE;
    private boolean shareEnabled = false;
    private boolean refreshEnabled = true;
    /**
     * Only stored and returned by isTopbar; the topbar update call does not pass it.
     */
    private boolean topbar = true;
    private String title = null;

    /**
     * The host activity must implement this, or onAttach throws ClassCastException.
     */
    public interface OnTopbarUpdateListener {
        void onTopbarUpdate(String title, int leftButtonType, boolean refreshEnabled);
    }

    /**
     * Response handler for SpSession.loginExternal; it keeps the provider name so a successful
     * login can be saved under it.
     */
    class ExternalLoginListener implements ConnectionListener {
        String loginProvider;

        ExternalLoginListener(String loginProvider) {
            this.loginProvider = loginProvider;
        }

        /**
         * On failure the dialog is dismissed, the response text is logged and onLoginError is
         * called, which does nothing here.
         */
        public void connectionFailed(ConnectionResponse connectionResponse) {
            BaseFragment.this.dismissLoadingProgressDialog();
            Log.e(BaseFragment.TAG, "facebookLoginListener FcbkError: " + connectionResponse.getTextData());
            BaseFragment.onLoginError(BaseFragment.this.getActivity());
        }

        public void connectionSucceeded(ConnectionResponse connectionResponse) {
            BaseFragment.this.dismissLoadingProgressDialog();
            try {
                JSONObject json = new JSONObject(connectionResponse.getTextData());
                int errorCode = json.getInt("errorCode");
                json.optString("description");
                // An errorCode of 0 saves the login, marks the session active and closes the
                // activity, while the fragment is still attached. Any other code opens sign-up
                // instead. Malformed JSON, or a missing errorCode, is only logged.
                if (errorCode == 0) {
                    FragmentActivity activity = BaseFragment.this.getActivity();
                    if (activity != null) {
                        SpSession.saveLogin(activity, this.loginProvider, null, null);
                        SpSession.singleton().updateSessionActive(activity);
                        activity.finish();
                    }
                } else {
                    SpSession.openSignUp(BaseFragment.this.getActivity());
                }
            } catch (JSONException e) {
                Log.e(BaseFragment.TAG, "ExternalLoginListener", e);
            }
        }
    }

    /**
     * Builds a new dialog each time, with the localized text for loadingKey.
     */
    public static LoadingDialog newLoadingDialog() {
        return new LoadingDialog(ResourceHelper.singleton().optI18nString("loadingKey"));
    }

    public static void onLoginError(FragmentActivity activity) {
    }

    /**
     * Shows a sign-in prompt. Confirming starts ZentaroLogin for a result with request code 1, and
     * cancelling does nothing. The fragment must still be attached when the user confirms.
     */
    protected void buildSignInPopup() {
        Util.showAlert(getActivity(), ResourceHelper.singleton().optI18nString("AlertKey"), ResourceHelper.singleton().optI18nString("nonRegisteredMsgKey"), ResourceHelper.singleton().optI18nString("cancelKey"), ResourceHelper.singleton().optI18nString("signInKey"), new ActionListener() {
            public void actionCanceled() {
            }

            public void actionPerformed() {
                BaseFragment.this.startActivityForResult(new Intent(BaseFragment.this.getActivity().getBaseContext(), ZentaroLogin.class), 1);
            }
        });
    }

    /**
     * Runs only while attached, because the application object is reached through the activity.
     */
    protected void clearAnimation() {
        if (getZentaroApplication() != null) {
            getZentaroApplication().clearAnimation(getActivity());
        }
    }

    /**
     * Default handler: logs the response code and closes the loading dialog. Subclasses override
     * it to use the response.
     */
    public void connectionFailed(ConnectionResponse connectionResponse) {
        Log.e("ExploreFragment", "Connection failed.ResponseCode: " + connectionResponse.getResponseCode());
        dismissLoadingProgressDialog();
    }

    public void connectionSucceeded(ConnectionResponse connectionResponse) {
        dismissLoadingProgressDialog();
    }

    /**
     * Default content is an empty View. Subclasses override this to build their screen, and
     * onCreateView calls it only when no session is needed or one is active.
     */
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return new View(getActivity());
    }

    public void customAction() {
    }

    /**
     * Clears the animation as well, undoing both steps that loadData starts with.
     */
    protected void dismissLoadingProgressDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        clearAnimation();
    }

    protected void dismissProgressDialog() {
        if (getZentaroApplication() != null) {
            getZentaroApplication().dismissProgressDialog();
        }
    }

    protected void dismissProgressDialog(ProgressDialog progressDialog) {
        if (getZentaroApplication() != null) {
            getZentaroApplication().dismissProgressDialog(progressDialog);
        }
    }

    public String getCustomIcon() {
        return null;
    }

    public String getDistanceFromUser(double latitude, double longitude) {
        return ZentaroApplication.getDistanceFromUser(latitude, longitude);
    }

    public int getLeftButtonType() {
        return this.leftButtonType;
    }

    public String[] getPermissions() {
        return null;
    }

    public CategoryRequestParams getRequestParams() {
        return this.requestParams;
    }

    /**
     * Returns null when detached, and throws ClassCastException if the activity is not a Zentaro.
     */
    public Zentaro getZentaro() {
        return (Zentaro) getActivity();
    }

    /**
     * Returns null when detached; every helper that uses it checks for that first.
     */
    protected ZentaroApplication getZentaroApplication() {
        return getActivity() != null ? (ZentaroApplication) getActivity().getApplication() : null;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }

    public boolean isTopbar() {
        return this.topbar;
    }

    public boolean isViewReady() {
        return this.viewReady;
    }

    /**
     * Final so the order holds for every subclass: animation, then dialog, then the subclass
     * loading work.
     */
    public final void loadData(boolean refresh) {
        startAnimation();
        showLoadingProgressDialog(getActivity());
        loadDataImpl(refresh);
    }

    /**
     * The default closes the dialog at once so the base loadData leaves nothing open. Overrides
     * must close it themselves, for example through loaded, loadedFail or the connection
     * callbacks.
     */
    public void loadDataImpl(boolean refresh) {
        dismissLoadingProgressDialog();
    }

    public void loaded(EntityMap entityMap) {
        dismissLoadingProgressDialog();
    }

    /**
     * On failure the dialog is closed and a localized connection-error alert is shown.
     */
    public void loadedFail(String error) {
        dismissLoadingProgressDialog();
        Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("app_message_error_connection_problem"));
    }

    /**
     * Refreshes translations and the topbar once the activity exists.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        updateView();
    }

    /**
     * Registers for language updates, and onDetach removes the registration. A failed cast is
     * rethrown with a message naming the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LanguageUtils.addListener(this);
        try {
            this.topbarListener = (OnTopbarUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopbarUpdateListener");
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i(TAG, "onCreateView");
        View view;
        // Content is built when no session is required, or when one is required and is active.
        // Only a required but inactive session shows the login panel.
        if (!requiresActiveSession() || SpSession.singleton().isSessionActive()) {
            view = createView(layoutInflater, viewGroup, bundle);
        } else {
            view = layoutInflater.inflate(R.layout.login, viewGroup, false);
            view.findViewById(R.id.llLogin).setVisibility(View.VISIBLE);
            ImageLoader.loadResourceImage("register_bg", (ImageView) view.findViewById(R.id.ivBackground));
            ImageLoader.loadResourceImage("register_logo", (ImageView) view.findViewById(R.id.ivLogo));
            this.tvSignUpEmail = (TextView) view.findViewById(R.id.tvLOMail);
            // The email and sign-in rows use SimpleClickListener with SignUpEmail and SignIn, both
            // tagged "login".
            view.findViewById(R.id.rlLOMail).setOnClickListener(new SimpleClickListener(getActivity(), new SignUpEmail(), "login"));
            this.tvLogin = (TextView) view.findViewById(R.id.tvLOUser);
            view.findViewById(R.id.rlLOUser).setOnClickListener(new SimpleClickListener(getActivity(), new SignIn(), "login"));
            view.findViewById(R.id.rlLOFacebook).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // External logins pass a listener bound to the same provider string that is
                    // sent to loginExternal.
                    SpSession.singleton().loginExternal(BaseFragment.this.getActivity(), new ExternalLoginListener("facebook"), "facebook");
                }
            });
            view.findViewById(R.id.rlLOGooglePlus).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SpSession.singleton().loginExternal(BaseFragment.this.getActivity(), new ExternalLoginListener("googleplus"), "googleplus");
                }
            });
            this.tvGuest = (TextView) view.findViewById(R.id.tvLOTour);
            view.findViewById(R.id.rlLOTour).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Guest entry is tracked only if a Mixpanel instance exists. It then pops the
                    // back stack, which leaves this gated screen.
                    if (SpSession.singleton().getMixpanel() != null) {
                        SpSession.singleton().getMixpanel().track("Enter as Guest click", null);
                    }
                    BaseFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
        // Runs after either branch, so the topbar matches this fragment whichever view was built.
        this.topbarListener.onTopbarUpdate(getTitle(), getLeftButtonType(), isRefreshEnabled());
        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here so isViewReady is false while no view exists.
        setViewReady(false);
    }

    public void onDetach() {
        super.onDetach();
        LanguageUtils.removeListener(this);
    }

    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "onMemoryLow:" + getClass());
        // Besides logging, it asks Zentaro to free memory on any low-memory signal this fragment
        // receives.
        Zentaro.freeMemory();
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Adds a fixed key and value before the superclass saves its state, so the saved bundle is
        // never empty.
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setViewReady(true);
    }

    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    public POIList populatePoints() {
        return null;
    }

    protected boolean requiresActiveSession() {
        return false;
    }

    /**
     * When attached, the runnable goes through the activity; the detached path is handled below.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
            return;
        }
        // Detached case: a Handler on the main Looper posts the runnable to the UI thread.
        Log.e(".runOnUiThread", "*** Main Activity is null! can't launch events on main thread. Creating a handler instead!");
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setLeftButtonType(int leftButtonType) {
        this.leftButtonType = leftButtonType;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public void setRequestParams(CategoryRequestParams categoryRequestParams) {
        this.requestParams = categoryRequestParams;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopbar(boolean topbar) {
        this.topbar = topbar;
    }

    public void setViewReady(boolean viewReady) {
        this.viewReady = viewReady;
    }

    /**
     * Any earlier dialog is dismissed first, so only the newest one is kept in loadingDialog.
     */
    protected void showLoadingProgressDialog(Activity activity) {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        this.loadingDialog = newLoadingDialog();
        this.loadingDialog.show(activity);
    }

    /**
     * Opens the map activity. It adds the destination coordinates when destination data exists,
     * and the user's last location as well when one is known.
     */
    public void showMap() {
        Intent intent = new Intent(getActivity(), ZentaroMapV2.class);
        if (SpSession.singleton().isDestinationDataAvailable()) {
            Destination destination = SpSession.singleton().getDestination(getActivity());
            intent.putExtra("lat", destination.getLocationLatitude());
            intent.putExtra("lon", destination.getLocationLongitude());
            if (ZentaroApplication.getLastLocation() != null) {
                intent.putExtra("locationLatitude", ZentaroApplication.getLastLocation().getLatitude());
                intent.putExtra("locationLongitude", ZentaroApplication.getLastLocation().getLongitude());
            }
        }
        // populatePoints returns null in this class, so any subclass that calls showMap must
        // override it to return a list.
        populatePoints().putExtra(intent);
        getActivity().startActivity(intent);
    }

    /**
     * Returns null when detached, so callers must allow for a null dialog.
     */
    protected ProgressDialog showProgressDialog(String message) {
        return getZentaroApplication() != null ? getZentaroApplication().showProgressDialog(message, getActivity()) : null;
    }

    /**
     * Always logs the key, and shows a cancelable alert with a localized title, message and OK
     * button only while attached.
     */
    public void showSaveError(String messageKey) {
        Log.e(TAG, "showSaveError: " + messageKey);
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(ResourceHelper.singleton().optI18nString("ErrorTitleKey"));
            builder.setMessage(ResourceHelper.singleton().optI18nString(messageKey));
            builder.setCancelable(true);
            builder.setNegativeButton(ResourceHelper.singleton().optI18nString("okBtnKey"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    protected void startAnimation() {
        if (getZentaroApplication() != null) {
            getZentaroApplication().startAnimation(getActivity());
        }
    }

    /**
     * Final wrapper that calls syncImpl, which does nothing unless a subclass overrides it.
     */
    public final void sync() {
        syncImpl();
    }

    public void syncImpl() {
    }

    /**
     * A language change simply reruns updateView.
     */
    public void updateLanguage() {
        updateView();
    }

    /**
     * Retranslates the login labels, then pushes the current title, left-button type and refresh
     * flag to the topbar listener.
     */
    public void updateView() {
        ResourceHelper.singleton().updateTextTranslation(this.tvSignUpEmail, "signUpKey");
        ResourceHelper.singleton().updateTextTranslation(this.tvLogin, "signinKey");
        ResourceHelper.singleton().updateTextTranslation(this.tvGuest, "guestKey");
        this.topbarListener.onTopbarUpdate(getTitle(), getLeftButtonType(), isRefreshEnabled());
    }
}
