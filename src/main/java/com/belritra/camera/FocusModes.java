/*
 * Prepares camera focus-mode lists and turns them into native focus flags. filterFocusModes trims
 * a supported-mode list according to the camera configurator, and toNativeFocusFlags maps the
 * modes present to bit flags from Native. The continuous-picture mode is touched only from API 14
 * (ICE_CREAM_SANDWICH), where that constant exists.
 */
package com.belritra.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import com.belritra.camera.config.CameraConfigurator;
import com.belritra.recognition.Native;

import java.util.ArrayList;
import java.util.List;

public class FocusModes {

    @TargetApi(14)
    private static void removeContinuousPicture(List<String> modes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            modes.remove(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    private static void removeContinuousVideo(List<String> modes) {
        modes.remove(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    private static void removeMacro(List<String> modes) {
        modes.remove(Camera.Parameters.FOCUS_MODE_MACRO);
    }

    /**
     * Works on a copy, so the caller's list is left unchanged. Continuous video is always removed,
     * continuous picture is removed when the config reports continuous focus, and macro is removed
     * when it reports fixed focus.
     */
    public static List<String> filterFocusModes(List<String> supportedFocusModes,
                                                CameraConfigurator config) {
        ArrayList<String> modes = new ArrayList<>(supportedFocusModes);
        removeContinuousVideo(modes);

        if (config.isContinuousFocus()) {
            removeContinuousPicture(modes);
        }

        if (config.isFixedFocus()) {
            removeMacro(modes);
        }

        return modes;
    }

    /**
     * Either continuous mode sets the native AUTO flag, the Camera1 auto mode sets the native
     * MANUAL flag, and fixed sets FIXED. An empty list gives 0.
     */
    public static int toNativeFocusFlags(List<String> focusModes) {
        int result = 0;
        if (isContinuousFocusSupported(focusModes)) {
            result |= Native.SC_CAMERA_FOCUS_MODE_AUTO_get();
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            result |= Native.SC_CAMERA_FOCUS_MODE_MANUAL_get();
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            result |= Native.SC_CAMERA_FOCUS_MODE_FIXED_get();
        }
        return result;
    }

    private static boolean isContinuousFocusSupported(List<String> focusModes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            return false;
        }
    }

}
