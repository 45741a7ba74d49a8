/*
 * Always writes sharpness 0, then sets exposure and the nearest fps range at or below 30 fps.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

class SharpnessZeroConfigurator extends CameraConfigurator {

    public SharpnessZeroConfigurator(Context context) {
        // Sets fixedExposure to true with a 0.0 floor, enabled, and not locked.
        super(context, false, false, true, 0.0f, true, false);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        params.set("sharpness", "0");
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        setFpsRangeNearest(params, 30 * 1000, false);
    }
}
