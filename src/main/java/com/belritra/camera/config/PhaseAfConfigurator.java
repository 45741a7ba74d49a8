/*
 * Turns on two vendor parameter keys, then sets exposure and the nearest fps range at or below 30
 * fps.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class PhaseAfConfigurator extends CameraConfigurator {

    /**
     * Sets fixedExposure to true with a 0.0 floor, so a negative bias is raised to 0.
     */
    PhaseAfConfigurator(Context context) { super(context, false, false, true, 0.0f); }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        params.flatten();
        // Vendor specific parameters
        params.set("phase-af", "on");
        params.set("dynamic-range-control", "on");
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        setFpsRangeNearest(params, 30 * 1000, false);
    }
}
