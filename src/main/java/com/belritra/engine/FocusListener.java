/*
 * Callback that receives a camera frame, its camera settings and its frame data.
 */
package com.belritra.engine;

import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.FrameSource;
import com.belritra.picker.FrameData;

public interface FocusListener {
  void onFocusEvent(FrameSource frame, CameraSettings frameSettings, FrameData frameData);
}
