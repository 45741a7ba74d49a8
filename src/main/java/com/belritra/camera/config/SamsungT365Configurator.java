package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

/**
 * SM-T365: exposure floored at 0.0 and the preview pinned to a fixed frame rate of at most 30 fps.
 */
class SamsungT365Configurator extends CameraConfigurator {

    SamsungT365Configurator(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        setFpsRangeNearest(params, 30 * 1000, true);
    }
}
