package com.capture.sdk.api;

/**
 * Receives each processed camera frame.
 */
public interface CaptureListener {
    void onFrame(byte[] data, int width, int height);
}
