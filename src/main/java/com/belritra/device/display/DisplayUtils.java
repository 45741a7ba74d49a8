/*
 * Reads display facts from the window manager and resources: the current rotation converted from
 * Surface constants to degrees, whether the screen size class is large or above, and the display
 * size in pixels. Each call queries the system again, and no value is cached.
 */
package com.belritra.device.display;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Surface;
import android.view.WindowManager;

/**
 * The display's rotation, size and whether the device is a tablet.
 */
public class DisplayUtils {
    /** The display rotation in degrees (0, 90, 180, 270). */
    public static int getRotation(Context context) {
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            // Surface.ROTATION_0 and any unexpected value both map to 0.
            default: return 0;
        }
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }
}
