/*
 * Describes one HTTP call: its URL, GET or POST type, parameters and a listener to call back. It
 * can also carry an attachment, an ImageView target, a Bitmap to upload, a fragment and a loading
 * dialog. Executors call newHttpRequest to turn it into an Apache HttpGet or HttpPost. newWSUrl
 * appends an app_id and a SHA-1 hash when the request targets the web service and
 * ServerRequestSolver reports encoding on. While the call runs, executors record timestamps and
 * the inProgress flag here; the invalidated flag lets the owner suppress the callback in
 * AsyncHttpTask.
 */
package com.zentaro.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.zentaro.main.ResourceHelper;
import com.zentaro.ui.LoadingDialog;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.utils.SHA1Utils;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ConnectionRequest implements Serializable {

    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    private static final long serialVersionUID = 1L;
    private static String TAG = ConnectionRequest.class.getSimpleName();
    /**
     * -1 until set; responses expose it through getRequestType.
     */
    private int requestCode = -1;
    /**
     * Defaults to true, so newWSUrl signs every request unless this is turned off.
     */
    private boolean isZentaroWebService = true;
    private boolean inProgress = false;
    private boolean isInvalidated = false;
    /**
     * Both stay -1 until an executor stamps them.
     */
    private long requestTimestamp = -1, responseTimestamp = -1;
    private Context context = null;
    private Bitmap image = null;
    /**
     * Query parameters for GET or form fields for POST; null means none.
     */
    private List<NameValuePair> urlParams;
    private List<NameValuePair> formParams;
    private int id;
    private int type;
    private String url;
    private ConnectionListener listener;
    private ImageView imageView;
    private Object attachment;
    private LoadingDialog loadingDialog;
    private BaseFragment fragment;

    /**
     * Delegates with a null attachment, then sets requestCode.
     */
    public ConnectionRequest(int id, String url, int requestCode, ConnectionListener listener) {
        this(id, url, listener, null);
        setRequestCode(requestCode);
    }

    public ConnectionRequest(int id, String url, ImageView imageView, ConnectionListener listener, BaseFragment fragment) {
        this(id, url, imageView, listener, null, fragment);
    }

    /**
     * Creates a GET ConnectionRequest for a network image.
     *
     * @param id        id
     * @param url       url of the image
     * @param imageView imageView where the image can be set
     * @param listener  callback for the request
     * @param o         object attached to the request
     * @param fragment  fragment that owns the request
     */
    public ConnectionRequest(int id, String url, ImageView imageView, ConnectionListener listener, Object o, BaseFragment fragment) {
        // Unlike the list- and map-based constructors, this one passes the url through setUrl and
        // always uses GET.
        this.id = id;
        this.imageView = imageView;
        this.attachment = o;
        this.listener = listener;
        this.fragment = fragment;
        this.type = HTTP_GET;
        setUrl(url);
    }

    public ConnectionRequest(int id, String url, ImageView imageView, BaseFragment fragment) {
        this(id, url, imageView, null, null, fragment);
    }

    public ConnectionRequest(int id, String url, ConnectionListener listener) {
        this(id, url, listener, null);
    }

    public ConnectionRequest(int id, String url, ConnectionListener listener, Object o) {
        this(id, url, listener, o, HTTP_GET, (List<NameValuePair>) null);
    }

    public ConnectionRequest(int id, String url, ConnectionListener listener,
                             Object o, int type, List<NameValuePair> urlParams) {
        // Stores the url unchanged and keeps a reference to the given list as urlParams.
        this.id = id;
        this.url = url;
        this.listener = listener;
        this.attachment = o;
        this.type = type;
        this.urlParams = urlParams;
        Log.d(TAG, "Creating ConnectionRequest.hashcode: " + hashCode());
    }

    public ConnectionRequest(int id, String url, ConnectionListener listener,
                             Object o, int type, List<NameValuePair> urlParams,
                             List<NameValuePair> formParams) {

        this(id, url, listener, o, type, urlParams);
        // formParams are used only for POST; newHttpRequest ignores them for GET.
        this.formParams = formParams;
    }

    public ConnectionRequest(int id, String url, ConnectionListener listener,
                             Object o, int type, Map<String, Object> urlParams) {

        this.id = id;
        this.url = url;
        this.listener = listener;
        this.attachment = o;
        this.type = type;
        // Each value becomes text through toString, so a null value throws NullPointerException.
        // Parameter order follows the map's key iteration. An empty map is stored as null, the
        // same as having no parameters.
        if (urlParams != null && urlParams.size() > 0) {
            this.urlParams = new ArrayList<NameValuePair>();
            for (String name : urlParams.keySet()) {
                this.urlParams.add(new BasicNameValuePair(name, urlParams.get(name).toString()));
            }
        } else {
            this.urlParams = null;
        }
        Log.d(TAG, "Creating ConnectionRequest.hashcode: " + hashCode());
    }

    /**
     * Builds a response without any network call; its codes stay RESPONSE_UNKNOWN.
     */
    public ConnectionResponse createConnectionResponse(String text) {
        ConnectionResponse response = new ConnectionResponse();
        response.setOriginalRequest(this);
        response.setTextData(text);
        return response;
    }

    public Object getAttachment() {
        return attachment;
    }

    public Context getContext() {
        return context;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public int getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ConnectionListener getListener() {
        return listener;
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isInvalidated() {
        return isInvalidated;
    }

    public boolean isZentaroWebService() {
        return isZentaroWebService;
    }

    public HttpRequestBase newHttpRequest() {
        HttpRequestBase request;
        if (type == HTTP_GET) {
            HttpGet get = new HttpGet();
            String finalUrl = getUrl();
            if (urlParams != null) {
                String strParams = URLEncodedUtils.format(urlParams, "utf-8");
                finalUrl += "&" + strParams;
            }
            // URI.create throws IllegalArgumentException if the final text is not a valid URI.
            get.setURI(URI.create(newWSUrl(finalUrl)));
            request = get;
        } else {
            HttpPost post = new HttpPost();
            // For POST only the bare url is signed; the parameters travel in the body and are not
            // hashed.
            post.setURI(URI.create(newWSUrl(getUrl())));
            // Without formParams, urlParams alone become the form body.
            if (urlParams != null) {
                try {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(urlParams);
                    post.setEntity(entity);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot add urlParams", e);
                }
            }
            // When formParams exist, this entity replaces the one above and lists urlParams first,
            // then formParams. Example: urlParams a=1 and formParams b=2 give the body "a=1&b=2".
            if (formParams != null) {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    if (urlParams != null) {
                        params.addAll(urlParams);
                    }
                    params.addAll(formParams);
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                    post.setEntity(entity);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot add formParams", e);
                }
            }
            request = post;
        }
        return request;
    }

    /**
     * Returns the input unchanged unless signing applies. Otherwise it appends "&app_id=" with the
     * ApplicationID resource, then "&hash=" with the SHA-1 of the ApplicationPrivateKey resource
     * followed by the unsigned url. For url U the result is U&app_id=<id>&hash=sha1(key+U), so the
     * app_id pair is not part of the hashed text.
     */
    public String newWSUrl(String request) {
        String result = request;

        if (isZentaroWebService() &&
                ServerRequestSolver.singleton().isEncoded()) {
            StringBuffer urlResult = new StringBuffer(request);
            urlResult.append("&app_id").append("=");
            urlResult.append(ResourceHelper.singleton()
                    .getStringResource("ApplicationID"));
            urlResult.append("&hash").append("=");
            StringBuffer str = new StringBuffer();
            str.append(ResourceHelper.singleton().getStringResource("ApplicationPrivateKey")).append(request);
            urlResult.append(SHA1Utils.sha1Hash(str.toString()));
            result = urlResult.toString();
        }
        return result;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public void setContext(Context c) {
        context = c;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The context is stored with the bitmap. A non-null image makes AsyncHttpTask.executeRequest
     * send a multipart upload.
     */
    public void setImage(Context c, Bitmap image) {
        this.image = image;
        this.context = c;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void setInvalidated(boolean isInvalidated) {
        this.isInvalidated = isInvalidated;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setLoadingDialog(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setRequestTimestamp(long timestamp) {
        this.requestTimestamp = timestamp;
    }

    public void setResponseTimestamp(long responseTimestamp) {
        this.responseTimestamp = responseTimestamp;
    }

    public void setZentaroWebService(boolean isZentaroWebService) {
        this.isZentaroWebService = isZentaroWebService;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the url, rebuilt from its path and its last segment.
     * Logs urls that do not start with "http".
     *
     * @param url the request url
     */
    public void setUrl(String url) {
        try {
            String complement = url.substring(url.lastIndexOf("/") + 1);
            url = url.substring(0, url.lastIndexOf("/") + 1);
            url = (new StringBuffer()).append(url).append(complement).toString();
            // A url that does not start with "http" is only logged; it is still stored.
            if (!url.startsWith("http")) {
                Log.i(TAG, "Error URL:" + url);
            }
            this.url = url;
            Log.e(TAG, "setUrl. Request.hashcode:" + hashCode());
        } catch (Exception e) {
            // A null url throws NullPointerException at lastIndexOf and ends up here, which stores
            // null.
            Log.e("ConnectionManager", "Can't decode url: '" + url + "'", e);
            this.url = url;
        }
    }

    @Override
    public String toString() {
        return (url != null ? url : "") + "," + super.toString();
    }
}
