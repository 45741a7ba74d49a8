package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public class DefaultConfigurator extends CameraConfigurator {

    public DefaultConfigurator(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        // The bias never goes below getMinExposure, which is 0.0 for this configurator.
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        setFpsRangeAtMost(params, 30 * 1000, false);
    }

    /**
     * Works like setFpsRangeNearest, but also skips ranges with a minimum of 16000 or more.
     * Example: from [15000,30000] and [30000,30000] it keeps [15000,30000].
     */
    protected static void setFpsRangeAtMost(Camera.Parameters parameters, int maxFPS, boolean maxForMax) {
        List<int[]> range = parameters.getSupportedPreviewFpsRange();
        if (range.size() == 0) {
            return;
        }

        int[] fpsRange = null;
        for (int[] r : range) {
            if (r[1] > maxFPS) {
                continue;
            }

            // Always ignore ranges with a min-fps of 16fps or more
            if (r[0] >= 16 * 1000) {
                continue;
            }

            // Among the remaining ranges, pick the one with the highest max-fps.
            // If two ranges share a max-fps, pick the one with the greater min-fps.
            if (fpsRange == null || r[1] > fpsRange[1] || (r[1] == fpsRange[1] && r[0] > fpsRange[0])) {
                fpsRange = r;
            }
        }

        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
    }
}
