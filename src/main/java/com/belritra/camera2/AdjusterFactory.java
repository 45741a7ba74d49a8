/*
 * Chooses the exposure adjuster for a camera: ExposureCompensator when its canCompensateExposure
 * check accepts the characteristics, otherwise ExposureCompensationAdjuster.
 */
package com.belritra.camera2;

import android.hardware.camera2.CameraCharacteristics;

class AdjusterFactory {

    public static ParameterAdjuster createAdjuster(CameraCharacteristics capabilities) {
        if (ExposureCompensator.canCompensateExposure(capabilities)) {
            return new ExposureCompensator();
        } else {
            return new ExposureCompensationAdjuster();
        }
    }
}
