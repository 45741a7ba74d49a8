package com.belritra.capture.camera.resolution;

import android.content.Context;

import java.util.List;

/**
 * Picks the capture resolution among those a camera supports.
 */
public abstract class CameraSizes {
    public static final Resolution DEFAULT = new Resolution(640, 480);

    public static class Resolution {
        public final int width;
        public final int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public abstract Resolution selectResolution(Context context, List<Resolution> supported);

    /** The supported size nearest in pixel count to width x height; DEFAULT when there is none. */
    protected static Resolution nearest(List<Resolution> supported, int width, int height) {
        Resolution best = null;
        long target = (long) width * height;
        for (Resolution r : supported) {
            if (best == null || Math.abs((long) r.width * r.height - target) < Math.abs((long) best.width * best.height - target)) best = r;
        }
        return best == null ? DEFAULT : best;
    }
}
