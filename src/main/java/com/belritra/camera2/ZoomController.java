/*
 * Sets digital zoom as a centred crop of the active sensor array. A zoom is requested either as a
 * ratio of the camera's maximum digital zoom or as a level in hundredths. Each setter switches the
 * mode and schedules execute through AdjusterTask.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ZoomController extends AdjusterTask {

    float zoomRatio; // if the zoomLevel is not set, will use ratio
    boolean useZoomLevel;
    int zoomLevel;

    void setZoomRatio(float ratio) {
        zoomRatio = ratio;
        useZoomLevel = false;
        schedule();
    }

    void setZoomLevel(int level) {
        zoomLevel = level;
        useZoomLevel = true;
        schedule();
    }

    @Override
    protected boolean isReady(CameraController camera) {
        // execute reads the characteristics without a null check, so it waits until they are
        // available.
        return super.isReady(camera) && getController().getCameraCharacteristics() != null;
    }

    @Override
    protected void execute(CameraController camera) {
        CameraCharacteristics cameraCharacteristics = getController().getCameraCharacteristics();
        Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // For example, maxZoom 4 with ratio 0.5 gives 2.5, as does level 250; either result is
        // capped at maxZoom.
        float zoom = Math.min(maxZoom, useZoomLevel ? zoomLevel / 100.0f : 1 + (maxZoom - 1) * zoomRatio);

        Rect activeRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int cropWidth = activeRect.width();
        int cropHeight = activeRect.height();
        int cropLeft = activeRect.left;
        int cropTop = activeRect.top;

        // With a 4000x3000 array and zoom 2.5, the crop is 1600x1200 at (1200, 900). A zoom of 1
        // or less keeps activeRect unchanged, so no request is sent.
        if (zoom > 1f) {
            cropWidth = (int) (activeRect.width() / zoom);
            cropHeight = (int) (activeRect.height() / zoom);
            cropLeft = (activeRect.width() - cropWidth) / 2;
            cropTop = (activeRect.height() - cropHeight) / 2;
        }

        final Rect cropRegion = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
        if (!activeRect.equals(cropRegion)) {
            camera.submitRequest(new CameraController.RequestConfigurer() {
                @Override
                public void configure(CaptureRequest.Builder builder) {
                    builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                }
            });
        }
    }
}
