package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

/**
 * High-end models: negative biases down to -1.0 pass, and the widest range up to 30 fps is used.
 */
class HighEndConfigurator extends CameraConfigurator {

    HighEndConfigurator(Context context) {
        super(context, false, false, false, -1.0f);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        setFpsRangeMax(params, 30 * 1000);
    }
}
