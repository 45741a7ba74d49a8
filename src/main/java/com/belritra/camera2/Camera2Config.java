package com.belritra.camera2;

/**
 * Global Camera2 switches.
 */
final class Camera2Config {

    /** True when the SDK drives focus itself, so the camera's continuous-picture AF is not chosen. */
    static boolean continuousFocus = false;

    private Camera2Config() {
    }

    static boolean isContinuousFocus() {
        return continuousFocus;
    }
}
