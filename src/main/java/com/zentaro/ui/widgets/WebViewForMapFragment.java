/*
 * Shows a trail map in a WebView in one of two modes. In the plain mode it loads the URL from
 * buildUrlParam. In the data mode, turned on by setScaledFromData, it requests installation data,
 * turns each entry into a position and a pin image, and renders a generated HTML page that draws
 * those pins over a background image from the app assets. In that mode loadDataImpl starts
 * doRequest, and connectionSucceeded fills the three parallel lists through initPoints and then
 * calls openView. openView serialises the lists with getPointsVarText into the page script. instX,
 * instY and instBitmap are cleared and appended together, so index i in each describes the same
 * pin.
 */
package com.zentaro.ui.widgets;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.mapviewer.MapSurface;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.fragments.CategoryBaseFragment;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class WebViewForMapFragment extends CategoryBaseFragment{

    private View fragmentView = null;
    private WebView webView = null;

    /**
     * Set only by setScaledFromData; it makes loadDataImpl fetch installations first and makes
     * openView build the marker page instead of loading a plain URL.
     */
    private boolean scaledFromData = false;  // map which renders markers from installations data
    private String imageName = null;
    /**
     * Parallel lists filled by initPoints, holding the x, the y and the drawable resource id of
     * each pin with a non-zero position; getPointsVarText reads them by shared index.
     */
    private ArrayList<Integer> instX = new ArrayList<>();
    private ArrayList<Integer> instY = new ArrayList<>();
    private ArrayList<Integer> instBitmap = new ArrayList<>();

    /**
     * Builds the TrailMap URL from the string resource with type as the only parameter
     * (doRequest(1) gives a table of {type=1}) and queues it on the shared request solver. This
     * fragment is passed with the request, and connectionSucceeded below parses the reply.
     */
    private void doRequest(int type) {

        Hashtable<String,String> paramTable = new Hashtable<String,String>();
        paramTable.put("type", "" + type);

        String urlToUse = URLEngine.parseURL(getResources().getString(R.string.TrailMap), paramTable);

        ConnectionRequest connRequest = new ConnectionRequest(1, urlToUse, this);
        ServerRequestSolver.singleton().request(connRequest);


    }

    /**
     * Returns the reference height divided by 900, for example a WebView 1800 pixels high gives
     * 2.0. Before layout the height is 0, or webView is null, so the screen height minus 66 and 70
     * is used instead: a 1036-pixel screen gives 900 / 900 = 1.0.
     */
    private float getScaleForHeight() {

        int webviewHeight = 0;
        if (webView != null)
            webviewHeight = webView.getHeight();

        int refValue;
        if (webviewHeight == 0) {
            refValue = getZentaro().getScreenHeight() - 66 - 70;
        } else
            refValue = webviewHeight;

        final float scale =  refValue/(float)900;
        return scale;
    }
    /**
     * Forwards page console output to the log so script errors in the generated marker page can be
     * seen; titles are ignored.
     */
    final private WebChromeClient webChromeclient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {

        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d("MyApplication", message + " -- From line "
                    + lineNumber + " of "
                    + sourceID);
        }


    };

    final private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource (WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Dismisses the loading progress dialog once any page finishes, including the
            // generated marker page.
            WebViewForMapFragment.this.dismissLoadingProgressDialog();
        }

        // Returns true for every URL, so the WebView never navigates on its own. rtsp links go to
        // an external activity, where a missing handler is only logged, and every other URL is
        // loaded into this same view.
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // Streams are handed to an external player
            Uri uri = Uri.parse(url);
            if ("rtsp".equalsIgnoreCase(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("BaseFragment", "No player for stream " + url, e);
                }
            } else {
                view.loadUrl(url);
            }

            return true;
        }



    };

    private void testCache() {
        webView.loadUrl("http://www.resortapp.example");
    }

    private void testLocalLoadHtml() {

        webView.loadDataWithBaseURL("file:///android_asset/demo/",
                "<!doctype html>" +
                    "<html lang='en'>" +
                    "<head>" +
                        "    <meta charset='UTF-8'>" +
                        "    <title>Document</title>" +
                        "    <script src='http://code.jquery.com/jquery-1.11.0.min.js'></script>" +
                        "    <script src='jquery.flexslider-min.js'></script>" +
                        "    <script src='https://ajax.googleapis.com/ajax/libs/angularjs/1.2.14/angular.min.js'></script>" +
                        "    <script src='angular-flexslider.js'></script>" +
                        "    <script>" +
                        "        var app = angular.module('app', ['angular-flexslider']);" +

                            "        app.controller('sliderController',['$scope', function ($scope) {" +
                            "            $scope.mySlides = [" +
                            "                'http://b.vimeocdn.com/ts/433/822/433822881_640.jpg'," +
                            "                'http://www.resortapp.example/wp-content/uploads/2012/10/sample-1-landscape.jpg'," +
                            "                'http://res.cloudinary.com/resortapp/image/upload/xfopxzkaz5yqdg1d2ccn.jpg'" +
                            "            ];" +
                            "        }]);" +
                        "    </script>" +
                        "    <link rel='stylesheet' href='https://raw.github.com/woothemes/FlexSlider/master/flexslider.css'>" +
                        "    <style type='text/css'>" +
                        "    .flexslider-container {" +
                        "        width: 50%;" +
                        "        margin: 10px auto;" +
                        "    }" +
                        "    </style>" +
                    "</head>" +
                    "<body ng-app='app' ng-controller='sliderController'>" +
                        "    <flex-slider" +
                        "        slide='s in mySlides'" +
                        "        animation='slide'>" +
                        "        <li>" +
                        "            <img ng-src='{{s}}'>" +
                        "        </li>" +
                        "    </flex-slider>" +
                    "<button onclick='window.JSInterface.sendMessage(\"Soy javascript\");'>Pasa a Android</button>" +
                    "</body>" +
                    "</html>"
                , "text/html", "UTF-8", null);

        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void sendMessage(String message) {
                Log.d("JS", message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            }
        }, "Android");
    }

    /**
     * A reply counts as good only if it parses as a JSON object, and the throwaway JSONObject
     * checks that. initPoints catches its own errors and would not report bad data. Any failure
     * here is passed on to connectionFailed with the same response.
     */
    @Override
    public void connectionSucceeded(ConnectionResponse response) {

        Log.d("BaseFragment", "connection succeeded: " + response.getTextData());

        try {

            new JSONObject(response.getTextData());
            initPoints(response.getTextData());

            // The points must be stored before openView runs, because the page it builds embeds
            // them as text at load time.
            openView(false);   // reopen view to regenerate points

        } catch (Exception e) {
            Log.e("BaseFragment", "Exception parsing installations ", e);

            connectionFailed(response);

        }
    }

    /**
     * Serialises the lists into a JSON object keyed by index, with every value written as a
     * string. For example, one pin at 10,20 gives {"0":{"x":"10","y":"20","id":"0","img":...}},
     * and empty lists give {}. Only double quotes are used, so openView can place the result
     * inside a single-quoted script string.
     */
    public String getPointsVarText() {

        StringBuffer outBuff = new StringBuffer();
        outBuff.append("{"); //Start
        for (int i=0; i<instX.size(); i++) {

            outBuff.append("\"" + i + "\":");
            outBuff.append("{\"x\":\"" + String.valueOf(instX.get(i)));
            outBuff.append("\",\"y\":\"" + String.valueOf(instY.get(i)));
            outBuff.append("\",\"id\":\"" + String.valueOf(i));
            // The pin chosen for its type and status; a type with no pin of its own keeps the green one
            outBuff.append("\",\"img\":\"" + (instBitmap.get(i) != 0 ? getResources().getResourceEntryName(instBitmap.get(i)) : "trail_map_pin_pistas_green"));
            outBuff.append("\"},");

        }

        //Remove last comma
        if (instX.size() > 0) {
            // Drops the comma left after the last entry. This is skipped when the lists are empty
            // so the opening brace is kept.
            outBuff.deleteCharAt(outBuff.length()-1);
        }

        outBuff.append("}"); //End

        return outBuff.toString();
    }

    public WebView getWebView() {
        return webView;
    }


    /**
     * Rebuilds the pin lists from a JSON object whose entries sit under the keys "0", "1" and so
     * on, read in order until the first missing key, so a gap ends the scan. Each entry needs
     * integer x, y and type_group. An entry that fails is logged and skipped without stopping the
     * loop. A top-level parse error leaves the old lists intact, because they are cleared only
     * after the outer JSON parses.
     */
    public void initPoints(String jsonArrayString) {

        try {
            JSONObject json = new JSONObject(jsonArrayString);

            instX.clear();
            instY.clear();
            instBitmap.clear();

            int index = 0;

            while (json.has("" + index)) {
                // index is advanced here, before the entry is read, so the catch below reports
                // index-1 as the key that failed.
                JSONObject inst = json.getJSONObject("" + index++);

                try {

                    int x = inst.getInt("x");
                    int y = inst.getInt("y");

                    int type_group = inst.getInt("type_group");

                    // Three pin images per type group; groups 0 and 1 pick one by status
                    int pinType = 0;
                    // pinType is 3 times type_group, plus a status offset for groups 0 and 1:
                    // "open" adds 1, "closed" adds 2, and anything else adds 0. For example, group
                    // 1 closed gives 3 + 2 = 5 and group 2 gives 6. A group 0 or 1 entry without a
                    // status throws and is skipped.
                    switch (type_group) {
                        case 0:
                        case 1: {
                            pinType += 3*type_group;

                            String state = inst.getString("status");

                            if ("open".equals(state)) pinType += 1;
                            else if ("closed".equals(state)) pinType += 2;

                            break;
                        }
                        default:
                            pinType += 3*type_group;
                            break;
                    }

                    // Entries at exactly 0,0 are dropped, while a point with only one zero
                    // coordinate is kept.
                    if (x != 0 || y != 0) { // Ignore zero position
                        instX.add(x);
                        instY.add(y);

                        instBitmap.add(MapSurface.imagesPerType[pinType]);
                    }
                } catch (Exception ex){
                    Log.e("BaseFragment", "Can't parse index " + (index-1), ex);
                }
            }

        } catch (Exception e) {
            Log.e("BaseFragment", "Exception parsing installations ", e);

        }

    }

    public boolean isScaledFromData() {
        return scaledFromData;
    }

    /**
     * In data mode the page can only be built after the server reply arrives, so the request is
     * made first and forceReload is not used. Otherwise the URL is loaded directly.
     */
    @Override
    public void loadDataImpl(boolean forceReload) {

        if (isScaledFromData())
            doRequest(1);
        else
            openView(forceReload);

    }

    /**
     * Inflates the shared WebView layout, enables JavaScript for the generated marker script and
     * prefers cached content, then attaches both clients. No page is loaded here; onStart does
     * that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        fragmentView = inflater.inflate(R.layout.widget_webview, container, false);

        webView = (WebView)  fragmentView.findViewById(R.id.widget_webview);
        webView.setPadding(0,0,0,0);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setSupportMultipleWindows(true);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeclient);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads as soon as the fragment starts. In data mode this draws the page with whatever
        // points are stored so far, and connectionSucceeded draws it again once the data arrives.
        openView(false);
    }

    /**
     * Does nothing in either mode until the view exists and a param is set. For a plain URL,
     * forceReload switches the cache mode so the cache is skipped.
     */
    public void openView(boolean forceReload) {
        if (webView != null && getParam() != null) {
            if (!isScaledFromData()) {
                if (getParam() != null) {
                    String urlToLoad = buildUrlParam();
                    webView.getSettings().setCacheMode(forceReload ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webView.loadUrl(urlToLoad);
                }
            } else {
                // The page is rebuilt on every call. The current scale becomes the viewport's
                // initial and minimum zoom, and the point JSON is embedded in its script. The
                // asset base URL lets the relative image and script paths resolve to files in the
                // app assets.
                String scaleString = Float.toString(getScaleForHeight());

                String dataHtml = "<!DOCTYPE html><html><head><meta name='viewport' content='target-densitydpi=device-dpi,initial-scale=" + scaleString + ",minimum-scale=" + scaleString + ",user-scalable=yes'/><style>#background-map {position: relative;background: url('./trail_map.png');overflow: visible;height: 1699px;width: 3580px;}#background-map .icones {position: relative;overflow: visible;}</style><script src='./js/jquery-1.10.2.min.js'></script><script>var jSData = '" +  getPointsVarText() + "';function addMarker(x, y, rutaImg, id) {var icones = document.getElementById('id_icones');var div = document.createElement('DIV');div.style.left = x+'px';div.style.top = y+'px';div.style.position = 'absolute';div.innerHTML = '<img src=\"' + rutaImg + '\" >';div.setAttribute('id', id);icones.appendChild(div);}; function testMarker() {addMarker(302, 268,'./icons/trail_map_pin_pistas_green.png',1);addMarker(402, 268,'./icons/trail_map_pin_pistas_green.png',1);addMarker(502, 268,'./icons/trail_map_pin_pistas_green.png',1);}; function loadMarkers(){jData = jQuery.parseJSON(jSData);var index = 0;$.each(jData,function(idx,element) {index++;if (element.x !=0 && element.y != 0) {addMarker(element.x*2, element.y*2,'./icons/' + element.img + '.png',element.id);}});} </script></head><body><script>$( document ).ready(function() {testMarker();loadMarkers();});</script><div id='background-map'><div class='icones' id='id_icones'><div  style='position: absolute;top: 202px;left:268px' ><img src= './icons/trail_map_pin_pistas_green.png'></div></div></div></body></html>";
                webView.loadDataWithBaseURL("file:///android_asset/", dataHtml, "text/html", "UTF-8", null );
            }
        }
    }

    /**
     * imgName is only stored. Calling this marks the fragment as a data-driven map, and it has to
     * happen before loadDataImpl runs for the request to be made.
     */
    public void setScaledFromData(String imgName) {
        this.imageName = imgName;
        this.scaledFromData = true;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

}
