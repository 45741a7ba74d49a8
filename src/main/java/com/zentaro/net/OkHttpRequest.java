/*
 * Runs as a RoboSpice request, whose service calls loadDataFromNetwork off the main thread and
 * hands the resulting ConnectionResponse to the request listener. The OkHttp client comes from the
 * spice framework, or from setOkHttpClient for a direct call.
 */
package com.zentaro.net;

import android.net.Uri;

import com.octo.android.robospice.request.okhttp.OkHttpSpiceRequest;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Loads the URL of a {@link ConnectionRequest} with OkHttp and
 * returns the response body as text data.
 */
public class OkHttpRequest extends OkHttpSpiceRequest<ConnectionResponse>{

	public static final String TAG = "OkHttpRequest";
	
	private ConnectionRequest legacyRequest;
	
    public OkHttpRequest(ConnectionRequest r){
        super(ConnectionResponse.class);
        this.legacyRequest = r;
    }

	@Override
	public ConnectionResponse loadDataFromNetwork() throws IOException, URISyntaxException {
        // The URL passes through Uri and URI before becoming the java.net.URL that OkHttp's
        // builder takes; a malformed string ends in URISyntaxException.
        final Uri.Builder requestBuilder = Uri.parse(legacyRequest.getUrl()).buildUpon();
        final URI requestUri = new URI(requestBuilder.build().toString());

        com.squareup.okhttp.Request request = new Request.Builder()
        .url(requestUri.toURL())
        .build();
        
        // execute blocks until the response arrives, so this must not run on the main thread.
        Response response = getOkHttpClient().newCall(request).execute();

        ConnectionResponse result = new ConnectionResponse();
        result.setOriginalRequest(legacyRequest);
        // The whole body is read into memory as one string.
        result.setTextData(response.body().string());
        
        return result;
	}

    @Override
    public String toString() {
        return "OkHttpRequest.request: " + (this.legacyRequest!=null ? this.legacyRequest : "");      
    }	
}
