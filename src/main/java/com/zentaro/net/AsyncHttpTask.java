/*
 * Runs one ConnectionRequest on an AsyncTask background thread and reports the outcome to the
 * request's listener on the UI thread. doInBackground hands the first request to executeRequest.
 * executeRequest builds the Apache request from the ConnectionRequest and sends it on a new
 * DefaultHttpClient, as a multipart image upload when the request carries a Bitmap. It then packs
 * the status, the body and any caught exception into a ConnectionResponse. onPostExecute chooses
 * connectionSucceeded or connectionFailed and dismisses the request's LoadingDialog. Because
 * executeRequest is public and static, it can also be called directly without the task.
 */
package com.zentaro.net;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.zentaro.main.SpSession;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.ui.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncHttpTask extends AsyncTask<ConnectionRequest, Void, ConnectionResponse> {

    LoadingDialog dialog;

    /**
     * Runs on the UI thread. An invalidated request gets no callback, but its dialog is still
     * dismissed. This relies on executeRequest always attaching the original request to the
     * response.
     */
    @Override
    protected void onPostExecute(ConnectionResponse result) {
        if (!result.getRequest().isInvalidated()) {
            ConnectionListener listener = result.getRequest().getListener();
            if (listener != null) {
                // Both checks are needed. The HTTP code can already be 200 when reading the body
                // throws, which leaves RESPONSE_OK set together with an exception, and such a
                // response goes to connectionFailed. Every code other than 200 maps to a response
                // code other than RESPONSE_OK.
                if (result.getResponseCode() == ConnectionResponse.RESPONSE_OK && result.getException() == null) {
                    listener.connectionSucceeded(result);
                } else {
                    Log.e("AsynsHttpTask", "URI: " + result.getRequest().getUrl() + "\n HTTPCode: " + result.getHttpResponseCode()
                            + "\n Content: " + result.getTextData());
                    listener.connectionFailed(result);
                }
            }
        }
        // The dialog dismissed here is the one stored on the request, not the one held by this
        // task's dialog field.
        LoadingDialog dialog = result.getRequest().getLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public LoadingDialog getDialog() {
        return dialog;
    }

    /**
     * The caught exceptions (MalformedURLException, IOException, IllegalStateException) are stored
     * on the response instead of thrown, so callers inspect getException() and getResponseCode().
     * Each call creates its own client and shuts its connection manager down in finally, releasing
     * that client's connections.
     */
    public static ConnectionResponse executeRequest(ConnectionRequest r) {
        ConnectionResponse response = new ConnectionResponse();
        response.setOriginalRequest(r);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            // newHttpRequest already applies the URL parameters and, when enabled, the app_id/hash
            // signature. The request timestamp is taken after the request is built.
            HttpRequestBase request = r.newHttpRequest();
            r.setRequestTimestamp(System.currentTimeMillis());
            Log.d("AsyncHttpTask", "HttpRequest URL: '" + request.getURI() + "'");
            HttpResponse httpResponse;

            // inProgress is true only while the client executes. Both the normal path and finally
            // clear it.
            r.setInProgress(true);
            // With an image the call is always a POST, whatever type the request has. Only the URI
            // of the built request is reused; its entity and headers are not sent.
            if (r.getImage() != null) {
                // Image upload: send the bitmap as a multipart POST
                MultipartEntity reqEntity = new MultipartEntity();
                StringBody part_user_id;
                ByteArrayBody part_image;
                String id = SpSession.singleton().getProfile().getId();

                // Example: profile id "42" gives the upload name "us_42_T.png", where T is the
                // current time in milliseconds.
                String name_image = "us_" + id + "_" + System.currentTimeMillis() + ".png";

                part_user_id = new StringBody(id);
                Bitmap image = r.getImage();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality argument 90 does not change the output bytes.
                image.compress(Bitmap.CompressFormat.PNG, 90, stream);

                part_image = new ByteArrayBody(stream.toByteArray(),
                        name_image);

                StringBody uuid = new StringBody(
                        SpSession.singleton().getInstallationUUID());
                StringBody destination_id = new StringBody(
                        URLEngine.getProperty("destinationID"));

                // Four parts are sent: the image bytes under "image", plus the user id, the
                // installation UUID and the "destinationID" property as text parts.
                reqEntity.addPart("image", part_image);
                reqEntity.addPart("user_id", part_user_id);
                reqEntity.addPart("uuid", uuid);
                reqEntity.addPart("destination_id", destination_id);

                HttpPost post = new HttpPost(request.getURI());
                post.setEntity(reqEntity);

                httpResponse = client.execute(post);
            } else {
                httpResponse = client.execute(request);
            }

            HttpEntity entity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();

            r.setInProgress(false);
            r.setResponseTimestamp(System.currentTimeMillis());
            // A missing status line records 1, which setHttpResponseCode maps to RESPONSE_UNKNOWN,
            // so onPostExecute reports a failure. Only 200 becomes RESPONSE_OK.
            response.setHttpResponseCode(statusLine != null ?
                    statusLine.getStatusCode() : 1);
            // The timestamp and the code are set before the body is read. A failure while reading
            // therefore leaves them set alongside the exception.
            byte[] data = EntityUtils.toByteArray(entity);
            response.setData(data);
        } catch (MalformedURLException e) {
            response.setException(e);
            Log.e("AsyncHttpTask", "MalformedURL", e);
        } catch (IOException e) {
            response.setException(e);
            Log.e("AsyncHttpTask", "doInBackground.", e);
            // Any other I/O failure sets the application-wide internet status to -1.
            ZentaroApplication.setInternetStatus(-1);
        } catch (IllegalStateException e) {
            response.setException(e);
            Log.e("AsyncHttpTask", "ConnectRequest: cr" + r);
            Log.e("AsyncHttpTask", "doInBack.ConnectRequest: " + r + " ", e);
        } finally {
            r.setInProgress(false);
            client.getConnectionManager().shutdown();
        }
        return response;
    }

    @Override
    protected ConnectionResponse doInBackground(ConnectionRequest... params) {
        // Only the first request is executed; any further arguments are ignored.
        return executeRequest(params[0]);
    }

    /**
     * Same flow as executeRequest, but it always sends the built request as is, with no multipart
     * branch, and never touches the internet status.
     */
    protected ConnectionResponse doInBackground2(ConnectionRequest... params) {
        ConnectionResponse response = new ConnectionResponse();
        response.setOriginalRequest(params[0]);

        try {
            HttpRequestBase request = params[0].newHttpRequest();
            params[0].setRequestTimestamp(System.currentTimeMillis());
            Log.v("AsyncHttpTask", "HttpRequest URL: '" + request.getURI() + "'");
            DefaultHttpClient client = new DefaultHttpClient();
            params[0].setInProgress(true);
            HttpResponse httpResponse = client.execute(request);
            params[0].setInProgress(false);
            params[0].setResponseTimestamp(System.currentTimeMillis());
            HttpEntity entity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            response.setHttpResponseCode(statusLine != null ?
                    statusLine.getStatusCode() : 1);
            byte[] data = EntityUtils.toByteArray(entity);
            response.setData(data);
        } catch (MalformedURLException e) {
            response.setException(e);
            Log.e("AsyncHttpTask", "MalformedURL", e);
        } catch (IOException e) {
            response.setException(e);
            Log.e("AsyncHttpTask", "doInBackground.", e);
        } catch (IllegalStateException e) {
            response.setException(e);
            Log.e("AsyncHttpTask", "ConnectRequest: cr" + params);
            Log.e("AsyncHttpTask", "doInBack.ConnectRequest: " + params + " ", e);
        }
        return response;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    public void setDialog(LoadingDialog d) {
        this.dialog = d;
    }
}
