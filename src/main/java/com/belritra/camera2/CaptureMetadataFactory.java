/*
 * Builds a CameraSettings for one delivered frame from its TotalCaptureResult, the request behind
 * it and the camera characteristics. focusStateFor turns the autofocus state, and for manual focus
 * the lens state and requested versus reported focus distance, into a FocusState, which also
 * decides which focus distance is stored. The other fields copy or convert result values:
 * nanosecond times to seconds, flash state to a boolean, and the crop region to a width ratio.
 * Keys the camera does not report leave most fields null.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.belritra.camera.frame.CameraSettings;

@TargetApi(21)
public class CaptureMetadataFactory {

    static CameraSettings createMetadata(Image image, CameraController cameraController, TotalCaptureResult result) {
        CameraSettings metadata = new CameraSettings();

        // A missing minimum focus distance becomes 0 and shows up as the nearest bound in the
        // uncalibrated tag.
        Float minFocusDistance = cameraController.getCameraCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        if (minFocusDistance == null) {
            minFocusDistance = 0f;
        }
        CameraSettings.FocusState focusState = focusStateFor(result, minFocusDistance);
        metadata.setFocusState(focusState);
        // True only for the one-shot request that carried AF trigger START.
        metadata.setLocked(result.getRequest().get(CaptureRequest.CONTROL_AF_TRIGGER) == CameraMetadata.CONTROL_AF_TRIGGER_START);
        metadata.setAperture(result.get(CaptureResult.LENS_APERTURE));
        // After a manual distance was applied the requested value is stored; otherwise the
        // lens-reported one, which may be null.
        if (focusState == CameraSettings.FocusState.FOCUS_DISTANCE_APPLIED) {
            metadata.setZoomLevel(result.getRequest().get(CaptureRequest.LENS_FOCUS_DISTANCE));
        } else {
            metadata.setZoomLevel(result.get(CaptureResult.LENS_FOCUS_DISTANCE));
        }
        if (metadata.getZoomLevel() != null) {
            // The tag names the units of the stored distance. Example: uncalibrated with minimum
            // 10.0 gives "UNCALIBRATED: 0.0 (farthest) - 10.0 (nearest)".
            Integer calibration = cameraController.getCameraCharacteristics().get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
            if (calibration != null) {
                if (calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED) {
                    metadata.setTag("CALIBRATED: diopters (1/meter)");
                } else if (calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE) {
                    metadata.setTag("APPROXIMATE: diopters (1/meter)");
                } else if (minFocusDistance != null) {
                    metadata.setTag("UNCALIBRATED: 0.0 (farthest) - " + minFocusDistance + " (nearest)");
                }
            }
        }
        metadata.setTimestamp(image.getTimestamp());
        // The rotation field receives the sensor sensitivity.
        metadata.setRotation(result.get(CaptureResult.SENSOR_SENSITIVITY));
        Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Nanoseconds to seconds: 33333333 ns gives about 0.0333; null when not reported.
        metadata.setMinZoom(exposure == null ? null : exposure * 1e-9);
        Long skew = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
        // Rolling shutter skew, converted to seconds the same way, goes into the max-zoom field.
        metadata.setMaxZoom(skew == null ? null : skew * 1e-9);

        Integer flashState = result.get(CaptureResult.FLASH_STATE);
        // null when the flash state is unknown; true only when the flash fired.
        metadata.setEnabled(flashState == null ? null : flashState == CameraMetadata.FLASH_STATE_FIRED);

        // Active array width over crop width: 4000 / 2000 gives 2.0.
        metadata.setFocusDistance(cameraController.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width()
                / (float)result.get(TotalCaptureResult.SCALER_CROP_REGION).width());
        return  metadata;
    }

    /**
     * Active scan and both locked AF states map directly, and any AF state other than INACTIVE
     * gives INACTIVE. For INACTIVE, a missing request or result key gives MISSING_CAMERA_SUPPORT,
     * an AF mode other than off gives INACTIVE, and a moving lens gives ACTIVE_SCAN.
     */
    private static CameraSettings.FocusState focusStateFor(TotalCaptureResult result, float minimumFocusDistance) {
        CameraSettings.FocusState focusState;
        Integer controlAFState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (controlAFState == null) {
            focusState = CameraSettings.FocusState.INACTIVE;
        } else {
            CaptureRequest request = result.getRequest();
            switch(controlAFState) {
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    focusState = CameraSettings.FocusState.ACTIVE_SCAN;
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    focusState = CameraSettings.FocusState.FOCUSED_LOCKED;
                    break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    focusState = CameraSettings.FocusState.NOT_FOCUSED_LOCKED;
                    break;
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    Integer focusMode = request.get(CaptureRequest.CONTROL_AF_MODE);
                    Integer lensState = result.get(CaptureResult.LENS_STATE);
                    Float distanceWhenFinished = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    Float distanceAfter = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
                    if (focusMode == null || lensState == null || distanceWhenFinished == null || distanceAfter == null) {
                        focusState = CameraSettings.FocusState.MISSING_CAMERA_SUPPORT;
                    } else if (focusMode != CameraMetadata.CONTROL_AF_MODE_OFF) {
                        focusState = CameraSettings.FocusState.INACTIVE;
                    } else if (lensState == CaptureResult.LENS_STATE_MOVING) {
                        focusState = CameraSettings.FocusState.ACTIVE_SCAN;
                    } else {
                        // Manual focus counts as applied when the requested and reported distances
                        // differ by under 0.05: requested 2.0, reported 1.97 gives 0.03 and
                        // FOCUS_DISTANCE_APPLIED; reported 1.9 gives 0.1 and
                        // MISSING_CAMERA_SUPPORT.
                        float diff = Math.abs(distanceAfter - distanceWhenFinished);
                        if (diff < 0.05f) {
                            focusState = CameraSettings.FocusState.FOCUS_DISTANCE_APPLIED;
                        } else {
                            focusState = CameraSettings.FocusState.MISSING_CAMERA_SUPPORT;
                        }
                    }
                    break;
                default:
                    focusState = CameraSettings.FocusState.INACTIVE;
                    break;
            }
        }
        return focusState;
    }

}
