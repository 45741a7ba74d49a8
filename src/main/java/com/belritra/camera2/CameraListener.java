/*
 * Callback interface through which the camera layer reports open, configuration with a resolution,
 * and close; the start of each capture and each finished image with its result; and numbered
 * errors and warnings.
 */
package com.belritra.camera2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.belritra.capture.camera.resolution.CameraSizes;

public interface CameraListener {

    public void onError(int code, String message);

    public void onOpened();

    public void onFrameCaptured(CaptureRequest request, long timestamp);

    public void onImageCaptured(Image image, TotalCaptureResult result);

    public void onConfigured(CameraSizes.Resolution resolution);

    public void onClosed();

    public void onWarning(int code, String message);
}
