package com.d.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * A scanner view that locks the activity to landscape on unsupported devices.
 * 
 */
@SuppressWarnings("UnusedDeclaration")
@SuppressLint("ViewConstructor")
@Deprecated
public class LandscapeScannerView extends ScannerView {
	
    /**
     * Creates a new LandscapeScannerView with the standard working range.
     * 
     * @param activity The activity, used to lock the orientation if needed.
     * @param appName The name of the application.
     * @param symbologies The symbology flags passed to the settings.
     */
    public LandscapeScannerView(Activity activity, String appName, int symbologies) {
    		// Builds settings with the standard range and the given symbology flags.
    		this(activity, appName, createSettings(com.capture.sdk.api.PickerOptions.RangeMode.STANDARD_RANGE, symbologies));
    }
    
    public LandscapeScannerView(Activity activity, String appName, ScannerSettings settings) {
        // The static lock runs before the superclass constructor; its result becomes
        // firstTimeScreen.
        super(activity, appName, settings, lockOrientationIfNeeded(activity));
    }

    private static boolean lockOrientationIfNeeded(Activity activity) {
        // Only unsupported devices are locked; returns whether the lock was applied.
        boolean lock = !isSupportedDevice();
        if (lock) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        return lock;
    }
}
