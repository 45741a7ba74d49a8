/*
 * Adapts RoboSpice callbacks for one ConnectionRequest to the ConnectionListener that the request
 * carries. A success passes the response straight through. A failure builds a fresh
 * ConnectionResponse that holds the original request and the SpiceException, so the listener sees
 * both outcomes as the same response type.
 */
package com.zentaro.db;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;

public class BaseWrapperListener implements RequestListener<ConnectionResponse> {

    ConnectionRequest request;

    public BaseWrapperListener(ConnectionRequest r){
        this.request = r;
    }

    @Override
    public void onRequestFailure(SpiceException err) {
        ConnectionResponse r = new ConnectionResponse();
        r.setOriginalRequest(request);
        r.setException(err);

        request.getListener().connectionFailed(r);
    }

    @Override
    public void onRequestSuccess(ConnectionResponse response) {
        this.request.getListener().connectionSucceeded(response);
    }
}
