package com.zentaro.net;

import android.app.Application;

import com.octo.android.robospice.okhttp.OkHttpSpiceService;
import com.octo.android.robospice.persistence.CacheManager;

/**
 * createCacheManager returns a new CacheManager on every call.
 */
public class SpiceService extends OkHttpSpiceService{

    @Override
    public CacheManager createCacheManager(Application application) {
        return new CacheManager();
    }
}
