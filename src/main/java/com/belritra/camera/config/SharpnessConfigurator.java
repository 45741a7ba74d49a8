/*
 * Writes vendor keys that zero sharpness and contrast and disable mce. It then sets exposure with
 * a -1.0 floor and the nearest fps range at or below 30 fps.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class SharpnessConfigurator extends  CameraConfigurator {

    public SharpnessConfigurator(Context context) {
        // Sets fixedFocus to true with a -1.0 floor, so a bias of -2.0 becomes -1.0.
        super(context, false, true, false, -1.0f);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        params.set("sharpness", 0);
        params.set("mce", "disable");
        params.set("contrast", 0);
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        setFpsRangeNearest(params, 30 * 1000, false);
    }
}
