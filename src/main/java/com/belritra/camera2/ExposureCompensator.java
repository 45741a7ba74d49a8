/*
 * Applies exposure compensation together with a tonemap curve, for cameras that support both.
 * canCompensateExposure reports whether the camera has a non-empty AE compensation range, a step
 * and contrast-curve tonemapping. applyExposureCompensation then submits a request that sets the
 * compensation index and a curve whose input axis is scaled by the resulting exposure factor.
 * onCaptureStarted does nothing.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.TonemapCurve;
import android.os.Build;
import android.util.Range;
import android.util.Rational;

import com.belritra.camera.RatioClamp;
import com.belritra.camera.config.CameraConfigurator;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ExposureCompensator implements ParameterAdjuster {

    /**
     * True only if the camera lists TONEMAP_MODE_CONTRAST_CURVE; a missing list counts as
     * unsupported.
     */
    private static boolean supportsTonemap(CameraCharacteristics characteristics) {
        int[] toneMapModes = characteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
        if (toneMapModes != null) {
            for (int mode : toneMapModes) {
                if (mode == CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    static boolean canCompensateExposure(CameraCharacteristics characteristics) {
        Range<Integer> evLimits = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational evStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (evLimits == null || evStep == null) {
            return false;
        }
        Integer minEv = evLimits.getLower();
        Integer maxEv = evLimits.getUpper();
        if (minEv == null || maxEv == null) {
            return false;
        }
        // A range with equal bounds allows no compensation, so it is treated as unsupported.
        if (maxEv.equals(minEv)) {
            return false;
        }
        return supportsTonemap(characteristics);
    }

    /**
     * Builds interleaved (input, output) points for TonemapCurve, with every input coordinate
     * multiplied by factor, so a factor below 1 moves each output value to a lower input. One
     * device model gets an extra final point at (1, 1).
     */
    private float[] buildTonemapCurve(float factor) {
        if (Build.MODEL.equals("HUAWEI VNS-L31")) {
            return new float[]{0.0000f * factor, 0.0000f, 0.0667f * factor, 0.2920f,
                    0.1333f * factor, 0.4002f, 0.2000f * factor, 0.4812f,
                    0.2667f * factor, 0.5484f, 0.3333f * factor, 0.6069f,
                    0.4000f * factor, 0.6594f, 0.4667f * factor, 0.7072f,
                    0.5333f * factor, 0.7515f, 0.6000f * factor, 0.7928f,
                    0.6667f * factor, 0.8317f, 0.7333f * factor, 0.8685f,
                    0.8000f * factor, 0.9035f, 0.8667f * factor, 0.9370f,
                    0.9333f * factor, 0.9691f, 1.0000f * factor, 1.0000f,
                    1.0000f, 1.0000f};
        }

        return new float[]{0.0000f * factor, 0.0000f, 0.0667f * factor, 0.2920f,
                0.1333f * factor, 0.4002f, 0.2000f * factor, 0.4812f,
                0.2667f * factor, 0.5484f, 0.3333f * factor, 0.6069f,
                0.4000f * factor, 0.6594f, 0.4667f * factor, 0.7072f,
                0.5333f * factor, 0.7515f, 0.6000f * factor, 0.7928f,
                0.6667f * factor, 0.8317f, 0.7333f * factor, 0.8685f,
                0.8000f * factor, 0.9035f, 0.8667f * factor, 0.9370f,
                0.9333f * factor, 0.9691f, 1.0000f * factor, 1.0000f};
    }

    @Override
    public void applyExposureCompensation(final CameraController controller, Float zoom) {
        // The default of -2 EV, or -1 on one device model, is used only when zoom is null; a
        // non-null zoom is taken directly as the compensation value.
        float defaultEv = -2.0f;
        if (CameraConfigurator.isSamsungG930(Build.MODEL)) {
            defaultEv = -1.0f;
        }
        final float compensation = zoom != null ? zoom : defaultEv;
        controller.submitRequest(new CameraController.RequestConfigurer() {
            @Override
            public void configure(CaptureRequest.Builder builder) {
                CameraCharacteristics characteristics = controller.getCameraCharacteristics();
                Range<Integer> evLimits =
                        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                Rational evStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                // Without a range or a step, nothing is set on the request.
                if (evLimits != null && evStep != null) {
                    // RatioClamp.clampRatio turns the EV value into an integer index from the step
                    // and the range bounds; the factor 2^(index × step) then scales the curve. For
                    // example, index -6 with a step of 1/3 gives 2^-2 = 0.25.
                    float cameraStep = evStep.floatValue();
                    int clampedFactor =
                            RatioClamp.clampRatio(compensation, cameraStep, evLimits.getLower(), evLimits.getUpper());
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, clampedFactor);
                    float normalizedStep = (float) Math.pow(2.0, clampedFactor * cameraStep);
                    float[] color = buildTonemapCurve(normalizedStep);
                    builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE);
                    TonemapCurve curve = new TonemapCurve(color, color, color);
                    builder.set(CaptureRequest.TONEMAP_CURVE, curve);
                }
            }
        });
    }

    @Override
    public void onCaptureStarted(CaptureRequest request, long timestamp) {
    }
}
