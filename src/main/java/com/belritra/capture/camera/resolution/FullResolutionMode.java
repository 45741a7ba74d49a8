package com.belritra.capture.camera.resolution;

import android.content.Context;

import java.util.List;

/**
 * Capture resolution: the size nearest full HD.
 */
public class FullResolutionMode extends CameraSizes {
    @Override
    public Resolution selectResolution(Context context, List<Resolution> supported) {
        return nearest(supported, 1920, 1080);
    }
}
