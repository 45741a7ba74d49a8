/*
 * Leaves camera parameters untouched and only fills in a default for one scan setting.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;

import com.belritra.picker.ScanSettings;

public class GpuLocalizationConfigurator extends CameraConfigurator {

    GpuLocalizationConfigurator(Context context) {
        super(context);
    }

    @Override
    public void applyParameters(Camera.Parameters params, float exposureBias) {
        // no touch
    }

    @Override
    public void configure(ScanSettings settings) {
        // If gpu localization is not set (-1), disable it.
        if (settings.getIntParam("gpu_localization_enabled") == -1) {
            settings.setParameter("gpu_localization_enabled", 0);
        }
    }

}
