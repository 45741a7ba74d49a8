package com.belritra.sdk.display;

import android.content.Context;
import android.view.WindowManager;

/**
 * The display's rotation as a Surface.ROTATION_* constant.
 */
public class DisplayUtils {
    public static int getRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
