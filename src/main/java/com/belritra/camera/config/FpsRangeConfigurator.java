/*
 * Sets exposure with a -1.0 floor and picks a preview fps range in three passes. It first tries an
 * exact 7 to 30 fps range, then the 30-fps-max range with the lowest minimum, and finally
 * setFpsRangeNearest.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

public class FpsRangeConfigurator extends CameraConfigurator {

    FpsRangeConfigurator(Context context) {
        // Passes fixedFocus as true and an exposure floor of -1.0.
        super(context, false, true, false, -1.0f);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        setExposureCompensation(params, Math.max(getMinExposure(), bias));
        final int targetFpsRangeGoal = 30 * 1000;
        for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
            if (fpsRange[0] == 7 * 1000 && fpsRange[1] == targetFpsRangeGoal) {
                params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                return;
            }
        }

        // Starting at 30000 means a range with both bounds at 30000 never qualifies here. For
        // example, [15000,30000] and [10000,30000] give [10000,30000], while [30000,30000] alone
        // falls through to setFpsRangeNearest.
        int lowestMinFpsFor30FpsRange = targetFpsRangeGoal;
        int[] bestFpsRange = null;
        for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
            if (fpsRange[0] < lowestMinFpsFor30FpsRange && fpsRange[1] == targetFpsRangeGoal) {
                lowestMinFpsFor30FpsRange = fpsRange[0];
                bestFpsRange = fpsRange;
            }
        }

        if (bestFpsRange != null) {
            params.setPreviewFpsRange(bestFpsRange[0], bestFpsRange[1]);
        } else {
            setFpsRangeNearest(params, targetFpsRangeGoal, false);
        }
    }
}
