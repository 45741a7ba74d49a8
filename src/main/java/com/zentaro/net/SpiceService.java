package com.zentaro.net;

import android.app.Application;

import com.b.a.a.d.b_2;

/**
 * createCacheManager returns a new b_2 on every call.
 */
public class SpiceService extends com.b.a.a.c.a_2{

    @Override
    public b_2 createCacheManager(Application application) {
        return new b_2();
    }
}
