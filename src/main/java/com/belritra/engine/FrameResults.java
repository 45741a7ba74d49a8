package com.belritra.engine;

import android.content.Context;
import android.graphics.Matrix;

import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.FrameSource;

/** Frame result types */
public interface FrameResults {
  /** Where the frames are shown */
  public static interface ViewApi {}

  void setContext(Context context);

  void setState(FrameResult state, int rotation);

  void setScanArea(com.belritra.picker.config.ScanConfig config);

  void setTransform(Matrix unitToView);

  /** Marker interface */
  public static interface Marker {}

  /** A frame together with its camera state */
  public final static class FrameResult {
    /** The frame */
    public FrameSource frame;

    /** Camera state */
    public CameraSettings info;
  }
}
