package com.belritra.engine;

import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.FrameSource;

/** Frame result types */
public interface FrameResults {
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
