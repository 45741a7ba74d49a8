/*
 * Receives a controller's start notice, with facing and preview size, plus its stop and error
 * notices.
 */
package com.belritra.camera;

public interface CameraListener {

    public void onCameraStopped(CameraController controller);

    public void onCameraStarted(CameraController controller, CameraController.CameraFacing facing, int w, int h);

    public void onCameraError(String error);
}
