package com.belritra.engine;

import com.belritra.recognition.RecognitionException;

/**
 * Receives the engine's state changes, the scan state after each frame, errors and camera events.
 */
public interface EngineListener {
    void onStateChanged(int state);

    void onFrameState(ScanTracker state);

    void onError(RecognitionException e);

    void onCameraDisplayChanged();

    void onCameraFailure();
}
