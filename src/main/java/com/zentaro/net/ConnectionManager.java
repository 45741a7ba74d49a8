/*
 * Queues ConnectionRequests and runs them one at a time on a worker thread that the constructor
 * starts, calling each request's listener from that thread. addConnectionRequest appends work. run
 * takes requests in FIFO order under the lock on the requests list, waits on it when the list is
 * empty, and sends each request through doHttpRequest with one shared HttpClient. Image requests
 * take a separate path: up to MAX_IMAGE_REQUESTS run as HttpAsyncTasks at once, and the rest wait
 * in pendingImageRequests until onHttpAsyncTaskFinish starts the next one. stop ends the loop and
 * drops queued work; resume starts a new worker.
 */
package com.zentaro.net;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConnectionManager implements HttpAsyncTaskListener, Runnable {

    /**
     * Upper bound on concurrently running image tasks. With 5 running, a sixth request waits in
     * pendingImageRequests.
     */
    private static final int MAX_IMAGE_REQUESTS = 5;
    private static String TAG = ConnectionManager.class.getSimpleName();
    private boolean running = false;
    private Thread thread = null;
    private ArrayList<ConnectionRequest> requests = null;
    private HttpClient httpClient;
    private boolean isLoggedIn = false;

    private ArrayList<ConnectionRequest> pendingImageRequests = null;
    /**
     * Number of image tasks started and not yet finished. It is read and changed only while
     * holding the pendingImageRequests lock.
     */
    private int currentImageRequests;

    public ConnectionManager() {
        running = true;
        requests = new ArrayList<ConnectionRequest>();
        pendingImageRequests = new ArrayList<ConnectionRequest>();
        currentImageRequests=0;
        httpClient = new DefaultHttpClient();

        start();
    }

    /**
     * Exceptions are printed and swallowed, so a failed request still returns a response with its
     * original request attached. If the failure comes before the status is read, that response has
     * code RESPONSE_UNKNOWN and no data. The body is also decoded into text eagerly. Timestamps
     * are left to callers.
     */
    public static ConnectionResponse doHttpRequest(ConnectionRequest r, HttpClient httpClient) {
        ConnectionResponse response = new ConnectionResponse();
        response.setOriginalRequest(r);

        try {
            HttpRequestBase request = r.newHttpRequest();
            Log.v("ConnectionManager", "HttpRequest URL( '" + r + ")" + r.getUrl() + "'");

            HttpResponse httpResponse = httpClient.execute(request);
            Log.v("ConnectionManager", "HttpRequest URL( '" + r + ")");
            HttpEntity entity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            // A missing status line records RESPONSE_UNKNOWN (1), which setHttpResponseCode maps
            // back to RESPONSE_UNKNOWN.
            int responseCode = statusLine != null ? statusLine.getStatusCode() : ConnectionResponse.RESPONSE_UNKNOWN;
            response.setHttpResponseCode(responseCode);

            byte[] data = EntityUtils.toByteArray(entity);
            response.setData(data);
            response.setTextData(new String(data));
            // Bodies of non-200 responses are logged in full at warning level.
            if (responseCode != 200) {
                Log.w(TAG, "URI: " + r.getUrl());
                Log.w(TAG, "responsecode: " + responseCode);
                Log.w(TAG, "content: " + response.getTextData());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    private void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void addConnectionRequest(ConnectionRequest r) {
        synchronized (requests) {
            requests.add(r);
            // Wakes the worker if it is waiting on an empty queue.
            requests.notify();
        }
    }

    /**
     * Adds a ConnectionRequest that retrieves an image from the network.
     * At most MAX_IMAGE_REQUESTS run at once; the rest are queued.
     * @param r the image request
     */
    public void addImageRequest(ConnectionRequest r) {
        synchronized (pendingImageRequests) {
            // The check and the increment share one lock with onHttpAsyncTaskFinish, so the count
            // never exceeds 5 even when tasks finish concurrently.
            if(currentImageRequests<MAX_IMAGE_REQUESTS){
                currentImageRequests++;
                new HttpAsyncTask(this,r.getFragment()).execute(r);
            }else {
                pendingImageRequests.add(r);
            }
        }

    }

    public ConnectionResponse doHttpRequest(ConnectionRequest r) {
        // Uses the manager's shared client rather than a new one per call.
        return doHttpRequest(r, httpClient);
    }

    public ConnectionRequest[] getAndRemoveAllRequests() {
        synchronized (requests) {
            // Copying and clearing under one lock means no request is both returned here and
            // picked up by the worker.
            ConnectionRequest[] r = requests.toArray(new ConnectionRequest[requests.size()]);
            requests.clear();
            return r;
        }
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Frees a slot and immediately refills it from the head of the pending list, so the running
     * count stays level while work remains. This method receives no result, so the listener gets
     * connectionSucceeded with a bare response that carries only the request, both codes
     * RESPONSE_UNKNOWN and no data.
     */
    @Override
    public void onHttpAsyncTaskFinish(ConnectionRequest request){
        //When a request of HttpAsyncTask finish execution put a new one in execution.

        synchronized(pendingImageRequests){
            currentImageRequests--;
            if(request.getListener()!= null) {
                ConnectionResponse connectionResponse = new ConnectionResponse();
                connectionResponse.setOriginalRequest(request);
                request.getListener().connectionSucceeded(connectionResponse);
            }

            if (pendingImageRequests.size() > 0) {
                ConnectionRequest connectionRequest = pendingImageRequests.remove(0);
                currentImageRequests++;
                new HttpAsyncTask(this, connectionRequest.getFragment()).execute(connectionRequest);
            }
        }
    }

    /**
     * Starts a new worker thread only after stop; a manager that is still running is left alone.
     */
    public void resume() {
        if (!running) {
            running = true;
            start();
        }
    }

    @Override
    public void run() {
        while (running) {
            ConnectionRequest cr = null;
            // The request is removed and the lock released before the HTTP call, so a slow request
            // never blocks addConnectionRequest.
            synchronized (requests) {
                if (!requests.isEmpty()) {
                    cr = requests.get(0);
                    requests.remove(0);
                } else {
                    try {
                        // After waking (from addConnectionRequest, from stop or spuriously), cr is
                        // still null, so the loop re-checks running and the queue. Interruptions
                        // are ignored.
                        requests.wait();
                    } catch (Exception e) {
                    }
                }
            }

            if (cr != null) {
                ConnectionResponse cresponse;
                cr.setRequestTimestamp(System.currentTimeMillis());
                cresponse = doHttpRequest(cr);
                ConnectionListener listener = cr.getListener();
                cr.setResponseTimestamp(System.currentTimeMillis());
                long delta = cr.getResponseTimestamp() - cr.getRequestTimestamp();
                // Example: a request sent at t and answered at t+1500 ms gives delta 1500 and a
                // warning; exactly 1000 ms gives none.
                if (delta > 1000) {
                    Log.w("ConnectionManager:", "Too slow !!!. Time: " + delta);
                }
                if (listener == null) {
                    Log.w(TAG, "No listener for request: " + cr.getUrl());
                } else if (cresponse.getResponseCode() == ConnectionResponse.RESPONSE_OK) {
                    listener.connectionSucceeded(cresponse);
                } else {
                    listener.connectionFailed(cresponse);
                }
            }
        }
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    /**
     * Image tasks already running keep going and still call onHttpAsyncTaskFinish. Clearing
     * running and notifying under the requests lock wakes a waiting worker so it leaves the loop;
     * a request already in flight finishes first.
     */
    public void stop() {
        synchronized(pendingImageRequests){
            pendingImageRequests.clear();
        }

        synchronized (requests) {
            running = false;
            requests.clear();
            requests.notify();
        }
    }

}
