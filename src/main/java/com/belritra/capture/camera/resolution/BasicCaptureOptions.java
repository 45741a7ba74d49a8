/*
 * Picks, from the camera's supported sizes, the one whose pixel count is closest to 640x480, or
 * the default.
 */
package com.belritra.capture.camera.resolution;

import android.content.Context;

import java.util.List;

/**
 * Capture resolution: the size nearest 640x480.
 */
public class BasicCaptureOptions extends CameraSizes {
    @Override
    public Resolution selectResolution(Context context, List<Resolution> supported) {
        return nearest(supported, 640, 480);
    }
}
