package com.belritra.camera2;

import android.hardware.camera2.CaptureRequest;

/**
 * Applies exposure adjustments to a camera controller and is notified when captures start.
 */
public interface ParameterAdjuster {

    /**
     * The level may be null. Implementations decide how to treat a missing level.
     */
    void applyExposureCompensation(CameraController controller, Float level);

    void onCaptureStarted(CaptureRequest request, long timestamp);
}
