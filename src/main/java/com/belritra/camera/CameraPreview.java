/*
 * Abstracts a preview view that can be bound to a Camera1 camera, with callbacks for camera
 * readiness, surface changes and view size changes.
 */
package com.belritra.camera;

import android.hardware.Camera;
import android.view.View;

import java.io.IOException;

public interface CameraPreview {

    View getView();

    void setPreviewCamera(Camera camera) throws IOException;

    public interface PreviewListener {

        void onCameraReady(CameraPreview preview);

        void onSurfaceChanged(CameraPreview preview, int width, int height);

        void onSizeChanged(CameraPreview preview, int width, int height);
    }

}
