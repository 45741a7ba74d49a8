/*
 * Writes the requested exposure compensation into the camera's request builder through
 * queryRequest.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Rational;

import com.belritra.camera.RatioClamp;

/**
 * Parameter adjuster that applies the requested level through the auto-exposure compensation
 * setting, clamped to the range supported by the camera.
 */
@TargetApi(21)
class ExposureCompensationAdjuster implements ParameterAdjuster {

    @Override
    public void applyExposureCompensation(final CameraController controller, final Float reqCompensationf) {
        // A null level is treated as 0.
        final float value = reqCompensationf == null ? 0f : reqCompensationf;
        // queryRequest only changes the builder; the value reaches the camera when a request is
        // next built, for example by refreshPreview.
        controller.queryRequest(new CameraController.RequestConfigurer() {
            @Override
            public void configure(CaptureRequest.Builder builder) {
                CameraCharacteristics characteristics = controller.getCameraCharacteristics();
                Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                // Without a reported range or step the builder is left as is; otherwise
                // RatioClamp.clampRatio derives the integer compensation value from the level, the
                // step size and the range bounds.
                if (range != null && step != null) {
                    float stepf = step.floatValue();
                    int sv = RatioClamp.clampRatio(value, stepf, range.getLower(), range.getUpper());
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, sv);
                }
            }
        });
    }

    /**
     * This adjuster takes no action when a capture starts.
     */
    @Override
    public void onCaptureStarted(CaptureRequest request, long timestamp) {
    }
}
