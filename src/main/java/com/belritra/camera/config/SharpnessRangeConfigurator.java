/*
 * Fallback configurator built by forDevice. It sets exposure, then writes sharpness 0 when the
 * device's advertised sharpness bounds include 0 or are missing. Finally it picks an fps range by
 * a strategy chosen from supportsFocus and the API level.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

class SharpnessRangeConfigurator extends CameraConfigurator {

    /**
     * When true on Android M or later, ties among ranges with the same max resolve to the lowest
     * minimum through setFpsRangeMax, instead of the highest minimum.
     */
    private boolean supportsFocus;

    SharpnessRangeConfigurator(Context context, boolean noFlash, boolean fixedFocus, boolean fixedExposure, float minExposure, boolean enabled, boolean lockedExposure, boolean supportsFocus) {
        super(context, noFlash, fixedFocus, fixedExposure, minExposure, enabled, lockedExposure);
        this.supportsFocus = supportsFocus;
    }

    @Override
    public void applyParameters(Camera.Parameters params, float bias) {
        setExposureCompensation(params, Math.max(getMinExposure(), bias));

        applySharpness(params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && supportsFocus) {
            setFpsRangeMax(params, 30 * 1000);
        } else {
            setFpsRangeNearest(params, 30 * 1000, false);
        }
    }

    private void applySharpness(Camera.Parameters params) {
        Integer minSharpness = parseSharpness(params.get("min-sharpness"));
        Integer maxSharpness = parseSharpness(params.get("max-sharpness"));
        // Example: min-sharpness -2 and max-sharpness 6 contain 0, so sharpness is set to 0. Min 1
        // and max 6 leave it untouched. A missing or non-numeric bound forces 0.
        if (minSharpness != null && maxSharpness != null) {
            if (minSharpness <= 0 && maxSharpness >= 0) {
                params.set("sharpness", "0");
            }
        } else {
            params.set("sharpness", "0");
        }
    }

    /**
     * Returns null for a missing key or a value that is not a decimal integer, which
     * applySharpness treats as having no bounds.
     */
    private Integer parseSharpness(String str) {
        try {
            if (str != null) {
                return Integer.parseInt(str);
            }
        } catch (NumberFormatException ex) {
            // ignore
        }
        return null;
    }
}
