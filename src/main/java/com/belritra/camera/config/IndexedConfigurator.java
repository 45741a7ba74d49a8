package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

/**
 * Sets a fixed exposure compensation index (clamped to the supported bounds) instead of the
 * requested bias.
 */
class IndexedConfigurator extends CameraConfigurator {

    private final int exposureIndex;

    IndexedConfigurator(Context context, int exposureIndex) {
        super(context);
        this.exposureIndex = exposureIndex;
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                Math.min(params.getMaxExposureCompensation(), exposureIndex)));
        setFpsRangeNearest(params, 30 * 1000, false);
    }
}
