/*
 * Configures Glass devices, branching on the exact Build.MODEL string for both fps and exposure,
 * and supplies Glass-specific capture sizes.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.belritra.capture.camera.resolution.CameraSizes;
import com.belritra.capture.camera.resolution.GlassCaptureOptions;

public class GlassConfigurator extends CameraConfigurator {

    public GlassConfigurator(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        // The glass1 model gets a fixed 30 fps range without checking the supported list.
        if ("glass1".equals(Build.MODEL)) {
            params.setPreviewFpsRange(30 * 1000, 30 * 1000);
        } else {
            setFpsRangeNearest(params, 30 * 1000, false);
        }
        // This model uses a fixed -1.5 bias, ignoring both the requested bias and the exposure
        // floor.
        if ("Glass 2 (OEM)".equals(Build.MODEL)) {
            setExposureCompensation(params, -1.5f);
        } else {
            setExposureCompensation(params, Math.max(getMinExposure(), bias));
        }
    }

    @Override
    public CameraSizes createCaptureOptions() {
        return new GlassCaptureOptions();
    }
}
