/*
 * Passes touch events to a scale detector while enabled and turns each pinch into a zoom call on
 * the recognition thread. Each gesture starts from the camera's current zoom and multiplies the
 * detector's scale factors together. The zoom it sets is therefore absolute for the gesture, not a
 * series of steps.
 */
package com.belritra.ui.overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.belritra.engine.RecognitionThread;

/**
 * Maps a pinch gesture to the camera zoom ratio (0 none .. 1 the camera's maximum). Spreading the
 * fingers to twice their distance adds 1, pinching to half takes off 0.5.
 */
public class PinchZoomHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final RecognitionThread controller;
    private final ScaleGestureDetector detector;
    private boolean enabled = true;
    private float zoom = 0f;
    private float startZoom = 0f;
    private float scale = 1f;

    public PinchZoomHandler(Context context, RecognitionThread controller) {
        this.controller = controller;
        this.detector = new ScaleGestureDetector(context, this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void handleTouch(MotionEvent event) {
        if (enabled) {
            detector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        zoom = controller.getCameraZoom();
        startZoom = zoom;
        scale = 1f;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale *= detector.getScaleFactor();
        // Example: starting at 0.2 with the fingers spread to 1.5x gives 0.2 + 1.5 - 1 = 0.7.
        // Pinched to 0.5x it gives 0.2 - 0.5 = -0.3, which is clamped to 0.
        zoom = Math.max(0f, Math.min(1f, startZoom + scale - 1f));
        controller.setZoomFactor(zoom);
        return true;
    }
}
