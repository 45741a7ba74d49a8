// Stand-in for RoboSpice's OkHttp module (robospice-okhttp, not served): a SpiceRequest that loads with an OkHttpClient.
package com.octo.android.robospice.request.okhttp;

import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.OkHttpClient;

public abstract class OkHttpSpiceRequest<RESULT> extends SpiceRequest<RESULT> {
    private OkHttpClient okHttpClient;

    public OkHttpSpiceRequest(Class<RESULT> clazz) { super(clazz); }

    public void setOkHttpClient(OkHttpClient okHttpClient) { this.okHttpClient = okHttpClient; }

    public OkHttpClient getOkHttpClient() { return okHttpClient; }
}
