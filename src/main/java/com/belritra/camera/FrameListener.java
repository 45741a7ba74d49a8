/*
 * Callback that receives each preview frame together with its camera state.
 */
package com.belritra.camera;

import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.FrameSource;

public interface FrameListener {
    public void onFrame(FrameSource frame, CameraSettings settings);
}
