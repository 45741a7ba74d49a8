/*
 * Shows a category's web page in a WebView, loading the URL that buildUrlParam produces and
 * wrapping pdf links in an embedded viewer address. Flags given to newInstance decide, when the
 * view is created, whether a download button and a back, forward, refresh and exit bar appear.
 * rtsp links, new-window requests and pages calling the appLink bridge are sent to outside apps.
 * Downloads go through the system download manager once storage permission is granted, and file
 * picks go through callback fields on the hosting Zentaro activity. openView sets clearHistory and
 * onPageFinished clears the history once, so the newly loaded page becomes the start of back
 * navigation.
 */
package com.zentaro.ui.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.Category;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.Zentaro;
import com.zentaro.ui.Util;
import com.zentaro.ui.fragments.CategoryBaseFragment;
import com.zentaro.utils.ActionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewFragment extends CategoryBaseFragment {

    public static final String TAG = "WebViewFragment";

    private WebView webView = null;
    /**
     * Set by openView and consumed by the next onPageFinished, which then clears the back history
     * once.
     */
    private boolean clearHistory = false;
    /**
     * Both flags are set only by the full newInstance overload and are read only in onCreateView,
     * so changing them after the view exists has no effect.
     */
    private boolean downloadEnabled = false;
    private boolean navigationEnabled = false;
    /**
     * Set by the exit button so that goBack stops consuming back presses.
     */
    private boolean exitRequested = false;

    /**
     * The shorter overloads pass a null analyticsParam and set both flags to false.
     */
    public static CategoryBaseFragment newInstance(String title, String param, Category category) {
        return WebViewFragment.newInstance(title, param, category, null);
    }

    public static CategoryBaseFragment newInstance(String title, String param, Category category, String analyticsParam) {
        return WebViewFragment.newInstance(title, param, category, analyticsParam, false, false);
    }

    public static CategoryBaseFragment newInstance(String title, String param, Category category, String analyticsParam,
                                                   boolean downloadEnabled, boolean navigationEnabled) {

        WebViewFragment fragment = new WebViewFragment();
        initialize(fragment, title, param, category);
        fragment.setTitle(analyticsParam);
        fragment.setParam(param);
        fragment.downloadEnabled = downloadEnabled;
        fragment.navigationEnabled = navigationEnabled;

        return fragment;
    }

    /**
     * Handles console output, new-window requests and file choosing; see SpWebChromeClient below.
     */
    private final WebChromeClient  webChromeclient = new SpWebChromeClient();

    final private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {

            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(TAG, "OnReceivedError reques: " + request + " Reason: " + error);
        }

        // Runs for each finished page. The history is cleared only on the first finish after
        // openView set clearHistory, and then the loading dialog is closed.
        @Override
        public void onPageFinished(WebView view, String url) {

            if(clearHistory)
            {
                clearHistory = false;
                WebViewFragment.this.webView.clearHistory();
            }
            WebViewFragment.this.dismissLoadingProgressDialog();
            Log.d(TAG,"Loading Done");
            super.onPageFinished(view, url);
        }

        // Always returns true, so navigation stays under this fragment's control. rtsp URLs are
        // opened by an external activity and any other URL is loaded into this view.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Streams are handed to an external player
            if ("rtsp".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No handler for " + url);
                }
                return true;
            }

            view.loadUrl(url);
            return true;
        }
    };

    /**
     * Returns true when it handled a back press by stepping back in the page history. It returns
     * false when there is no history or the exit button was pressed, leaving the caller to handle
     * back.
     */
    public boolean goBack() {
        boolean backProcessed = false;
        if(webView.canGoBack() && !exitRequested)
        {
            webView.goBack();
            backProcessed = true;
        }
        return backProcessed;
    }

    @Override
    public void loadDataImpl(boolean forceReload) {
        openView(forceReload);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.widget_webview, container, false);


        // The floating button hands the current buildUrlParam URL to another app through
        // ACTION_VIEW, and its colours come from named theme resources.
        if(downloadEnabled)
        {
            FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper.singleton().getColorResource("offline_floatingAction_bg_color")));
            fab.setRippleColor(Color.TRANSPARENT);
            fab.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_download).color(ResourceHelper.singleton().getColorResource("offline_floatingAction_fg_color")).actionBarSize());
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String link = WebViewFragment.this.buildUrlParam();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link));
                    startActivity(i);
                }
            });
        }

        // Marks the exit first, so if the activity's back handling calls goBack, goBack returns
        // false instead of stepping back in the page.
        View.OnClickListener btnExitListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitRequested = true;
                getActivity().onBackPressed();
            }
        };

        // The bar's buttons act directly on webView. They are wired before webView is assigned
        // below, which works because the listeners read the field only when tapped.
        if(navigationEnabled)
        {
            View nbar = rootView.findViewById(R.id.nav_bar);
            nbar.setVisibility(View.VISIBLE);
            ResourceHelper.singleton().setBgColorFromResource(nbar, "native_search_bar_color");

            TextView btnExit = (TextView)rootView.findViewById(R.id.tvExit);
            ResourceHelper.singleton().setTextColorFromResource(btnExit, "native_search_tint_color");
            btnExit.setOnClickListener(btnExitListener);
            TextView btnBack = (TextView)rootView.findViewById(R.id.tvBack);
            ResourceHelper.singleton().setTextColorFromResource(btnBack, "native_search_tint_color");
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.goBack();
                }
            });
            TextView btnForward = (TextView)rootView.findViewById(R.id.tvForward);
            ResourceHelper.singleton().setTextColorFromResource(btnForward, "native_search_tint_color");
            btnForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.goForward();
                }
            });
            TextView btnRefresh = (TextView)rootView.findViewById(R.id.tvRefresh);
            ResourceHelper.singleton().setTextColorFromResource(btnRefresh, "native_search_tint_color");
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.reload();
                }
            });
        }

        webView = (WebView)  rootView.findViewById(R.id.widget_webview);
        webView.setPadding(0,0,0,0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Expose an interface that lets the page open links externally
        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void performClick(String url) {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No handler for " + url);
                }
            }
        }, "appLink");

        // On a download link, storage permission is requested first. When it is granted, the file
        // is queued with the download manager in the public Downloads folder, named from its URL,
        // content disposition and MIME type, with a notification on completion. When it is
        // refused, an alert shows the permission-needed message.
        if (Build.VERSION.SDK_INT >= 11) {

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
                                            final long contentLength) {

                    BaseActivitySupport.requestPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004, new ActionListener() {
                        @Override
                        public void actionPerformed() {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                            final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                            DownloadManager dm = (DownloadManager) WebViewFragment.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            dm.enqueue(request);
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            Toast.makeText(getActivity().getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                                    Toast.LENGTH_LONG).show();
                        }
                        @Override
                        public void actionCanceled() {
                            Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("App_message_permission_needed"));
                        }
                    });
                }
            });
        }

        // Pinch zoom comes from the built-in controls. On API 11 and newer, the on-screen zoom
        // buttons are then hidden with setDisplayZoomControls(false).
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        if(Build.VERSION.SDK_INT>= 11) {
            new Runnable() {
                @Override
                public void run() {
                    webSettings.setDisplayZoomControls(false);
                }
            }.run();
        }
        else {

            // Hide the zoom buttons through the hidden controller on older platforms
            try {
                // Older platforms lack setDisplayZoomControls, so the WebView's
                // getZoomButtonsController is looked up by reflection and its container hidden.
                // Any failure is only printed, and the buttons then stay visible.
                Class webclass = webView.getClass();
                Method method = webclass.getMethod("getZoomButtonsController");
                ZoomButtonsController zoom_controll = (ZoomButtonsController)method.invoke(webView, null);
                zoom_controll.getContainer().setVisibility(View.GONE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        // Overview mode with a wide viewport opens pages zoomed out to their full width and
        // honours a page's viewport meta tag.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadsImagesAutomatically(true);

        // Normal cache rules apply here. forceReload in openView works by loading about:blank
        // first rather than by changing the cache mode.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 on, HTTP subresources are blocked on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeclient);

        // The first load starts only after webView is assigned and configured, since openView
        // skips loading while webView is null.
        loadData(false);

        return rootView;
    }

    /**
     * Pauses the WebView and, through pauseTimers, the JavaScript timers of every WebView in the
     * process. Older platforms reach onPause by reflection and ignore any failure. onResume undoes
     * both steps the same way.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                webView.onPause();
            } else {
                try {
                    WebView.class.getMethod("onPause").invoke(webView);
                } catch (Exception e) {
                }
            }
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                webView.onResume();
            } else {
                try {
                    WebView.class.getMethod("onResume").invoke(webView);
                } catch (Exception e) {
                }
            }
            webView.resumeTimers();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    public void openView(boolean forceReload) {

        String urlToLoad = buildUrlParam();
        // If url ends with pdf, open it with google viewer
        if (urlToLoad != null && urlToLoad.endsWith(".pdf")) {
            urlToLoad = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(urlToLoad);
        }
        if (webView != null && urlToLoad != null) {
            if (forceReload && webView.getUrl() != null) {
                webView.loadUrl("about:blank");
            }
            // Clear the history at the end of the load
            clearHistory = true;
            webView.loadUrl(urlToLoad);
        }
    }

    @Override
    public void updateView() {
        Log.d(TAG, "updateView");
        super.updateView();
    }

    /**
     * The file chooser methods need the hosting activity to be Zentaro, which keeps the pending
     * callbacks in its uploadMessage and uploadSingleMessage fields. Because the choosers are
     * started from that activity under request code 100, their result goes back to it.
     */
    class SpWebChromeClient extends WebChromeClient {

        public static final String TAG = "SpWebChromeclient";

        @Override
        public void onReceivedTitle(WebView view, String title) {

        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d(TAG, message + " -- From line "
                    + lineNumber + " of "
                    + sourceID);
        }


        /**
         * The touched element's link comes from getHitTestResult, and with no link the method
         * returns false so nothing opens. Otherwise the link goes to an outside app, and false is
         * still returned so no WebView window is created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Open the link of the touched element outside the app instead of a new window
            String url = view.getHitTestResult().getExtra();
            if (url == null) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No handler for " + url);
            }
            return false;
        }

        //-- file chooser ---
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams) {
            if (!(getActivity() instanceof Zentaro)) return false; // only Zentaro hands the chosen file back (not ImmersiveActivity)

            Zentaro zentaroActivity =  (Zentaro) getActivity();

            // Double check that we don't have any existing callbacks
            if (zentaroActivity.uploadMessage != null) {
                // A callback left from an earlier pick is answered with null before it is
                // replaced, so every callback WebView hands over gets an answer.
                zentaroActivity.uploadMessage.onReceiveValue(null);
                zentaroActivity.uploadMessage = null;
            }

            // Stored before the chooser starts so the activity can deliver the picked URIs. It is
            // cleared again if no chooser app exists, and returning false then tells WebView the
            // request was not taken.
            zentaroActivity.uploadMessage = filePathCallback;


            Intent intent = fileChooserParams.createIntent();
            try {
                WebViewFragment.this.getActivity().startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {

                zentaroActivity.uploadMessage = null;
                Toast.makeText(WebViewFragment.this.getActivity(), "Cannot open file chooser", Toast.LENGTH_LONG).show();
                return false;
            }

            // true tells WebView that the callback will be answered later, by the activity.
            return true;
        }

        /**
         * Handles callbacks that take a single Uri. Outside a Zentaro activity it answers null at
         * once so the page is not left waiting. Otherwise it stores the callback in
         * uploadSingleMessage and shows a chooser for any openable file type, started under
         * request code 100.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            if (!(getActivity() instanceof Zentaro)) {
                uploadMsg.onReceiveValue(null);
                return;
            }

            Zentaro zentaroActivity =  (Zentaro)getActivity();

            zentaroActivity.uploadSingleMessage = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            zentaroActivity.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    100);

        }

        /**
         * These overloads and showPicker ignore the accept type and capture arguments and all fall
         * through to the one-argument openFileChooser.
         */
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
            openFileChooser(callback);
        }

        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            openFileChooser(callback);
        }

        public void showPicker(ValueCallback<Uri> callback) {
            openFileChooser(callback);
        }


        //-- end file chooser --

    }

}
