/*
 * Chooses and describes per-device Android camera tuning for scanning. The static factory
 * forDevice maps a device model string to one concrete subclass, and subclasses implement
 * applyParameters to write vendor keys, exposure compensation and preview fps ranges into a
 * Camera.Parameters object through the shared helpers setExposureCompensation, setFpsRangeNearest
 * and setFpsRangeMax. Each instance keeps the flags it was built with: flash suppression, focus
 * and exposure flags, an exposure floor, enabled and locked. It also keeps the first front and
 * back camera ids and a tablet check, all fixed at construction. Two mutable static flags shared
 * by all instances feed the autofocus availability check.
 */
package com.belritra.camera.config;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belritra.camera.RatioClamp;
import com.belritra.capture.camera.resolution.BasicCaptureOptions;
import com.belritra.capture.camera.resolution.CameraSizes;
import com.belritra.picker.ScanSettings;

import java.util.List;

/**
 * The CameraConfigurator class provides scan focused details on how to configure a camera parameters object.
 */
public abstract class CameraConfigurator {

    /**
     * Process-wide switches shared by every instance; isAutoFocusAvailable reads them at call
     * time, so changing them also affects configurators that already exist.
     */
    public static boolean preferCamera2 = false;
    public static boolean legacyMode = false;

    /**
     * Set once in the constructor from isTabletSized and reported by isPreviewFlagSet.
     */
    private boolean tablet = false;
    private boolean noFlash = false;
    private boolean fixedFocus = false;
    private boolean fixedExposure = false;
    private boolean lockedExposure = false;
    /**
     * Acts as a floor for the exposure bias, because subclasses pass Math.max(getMinExposure(),
     * bias) to setExposureCompensation. With -1.0, a requested bias of -2.0 becomes -1.0, while
     * with 0.0 any negative bias becomes 0.
     */
    private float minExposure = 0.0f;
    protected boolean enabled = true;
    /**
     * Field initializers run before the constructor body, so the platform check and both camera
     * scans run on every construction, before any constructor argument is stored.
     */
    private boolean hasCameraApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isCyanogenMod();
    private int frontCameraId = findFrontCamera();
    private int backCameraId = findBackCamera();

    /**
     * Full constructor that the three shorter ones delegate to. They default noFlash,
     * fixedExposure and locked to false, minExposure to 0.0 and enabled to true, and the
     * single-argument form also leaves fixedFocus false.
     */
    CameraConfigurator(Context context, boolean noFlash,
                       boolean fixedFocus, boolean fixedExposure, float minExposure, boolean enabled, boolean locked) {
        this.tablet = isTabletSized(context);
        this.noFlash = noFlash;
        this.fixedFocus = fixedFocus;
        this.fixedExposure = fixedExposure;
        this.minExposure = minExposure;
        this.enabled = enabled;
        this.lockedExposure = locked;
    }

    CameraConfigurator(Context context, boolean fixedFocus) {
        this(context, false, fixedFocus, false, 0.0f, true, false);
    }

    CameraConfigurator(Context context) {
        this(context, false, false, false, 0.0f, true, false);
    }

    CameraConfigurator(Context context,
                       boolean noFlash, boolean fixedFocus, boolean fixedExposure, float minExposure) {
        this(context, noFlash, fixedFocus, fixedExposure, minExposure, true, false);
    }

    /**
     * True when hasCameraApi holds and legacyMode is off, or when the platform is at least
     * ICE_CREAM_SANDWICH and preferCamera2 is set. The second branch ignores both legacyMode and
     * the CyanogenMod check.
     */
    public final boolean isAutoFocusAvailable() {
        return (hasCameraApi && !legacyMode) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && preferCamera2);
    }

    /**
     * Subclasses override this to supply device-specific capture sizes; GlassConfigurator returns
     * GlassCaptureOptions.
     */
    public CameraSizes createCaptureOptions() {
        return new BasicCaptureOptions();
    }

    /**
     * Looks for the lowercase substring in either the os.version system property or the build
     * host; the match is case-sensitive.
     */
    private boolean isCyanogenMod() {
        return System.getProperty("os.version").contains("cyanogenmod") ||
                Build.HOST.contains("cyanogenmod");
    }

    /**
     * Tests the model against each rule in order and returns the first match, so earlier branches
     * win; for example "SM-T320NU" stops at the first branch. model must be non-null, since string
     * methods are called on it directly. A model matching no rule falls through to
     * SharpnessRangeConfigurator with flags derived from further model checks.
     */
    public static CameraConfigurator forDevice(Context context, String model) {
        CameraConfigurator configurator;

        if (model.startsWith("SM-T320")) {
            configurator = new SharpnessConfigurator(context);
        } else if (model.startsWith("SM-T365")) {
            configurator = new SamsungT365Configurator(context);
        } else if (model.startsWith("SM-G388")) {
            configurator = new IndexedConfigurator(context, -2);
        } else if (model.startsWith("i9000")) {
            configurator = new IndexedConfigurator(context, -1);
        } else if (isHighEnd(model)) {
            configurator = new HighEndConfigurator(context);
        } else if (isSamsungG350(model)) {
            configurator = new DefaultConfigurator(context);
        } else if (isGlass(model)) {
            configurator = new GlassConfigurator(context);
        } else if (isNexus5(model) || isNexus6P(model)) {
            configurator = new FpsRangeConfigurator(context);
        } else if (isSamsungG930(model)) {
            configurator = new PhaseAfConfigurator(context);
        } else if (isSamsungJ3(model)) {
            configurator = new GpuLocalizationConfigurator(context);
        } else if (model.equals("Moto G (4)") || model.equals("MotoG3")) {
            configurator = new SharpnessZeroConfigurator(context);
        } else {
            // Flash suppression uses exact model strings, except for the SM-G355 prefix.
            boolean noFlash = model.equals("GT-P1000") || model.equals("HTC One X") || model.startsWith("SM-G355");
            float minExposure;
            // Example: "GT-I9300" is in the low-end list, so its exposure floor is -1.0. A model
            // in none of these lists keeps 0.0, so applyParameters never gives it a negative bias.
            if (isLowEndDevice(model) || isMidRange(model) || isHighEnd(model) || isSamsungG925(model)) {
                minExposure = -1.0f;
            } else {
                minExposure = 0.0f;
            }
            // Example: "SM-J510F" yields enabled false and supportsFocus true, so on Android M and
            // later its fps range comes from setFpsRangeMax. "Nexus 4" only turns enabled off.
            boolean enabled = !isSamsungJ5(model) && !isNexus4(model) && !isSamsungN920(model);
            boolean lockedExposure = false;
            boolean supportsFocus = isSamsungJ5(model);
            // This fallback always passes fixedFocus and fixedExposure as true and lockedExposure
            // as false.
            configurator = new SharpnessRangeConfigurator(context, noFlash, true, true, minExposure, enabled, lockedExposure, supportsFocus);
        }
        return configurator;
    }

    private static boolean isNexus4(String model) {
        return model.equals("Nexus 4");
    }

    public static boolean isSamsungG930(String model) {
        return model.startsWith("SM-G930") || model.startsWith("SM-G935") || model.equals("SAMSUNG-SM-G891") || model.startsWith("SAMSUNG-SM-G935");
    }

    private static boolean isSamsungJ5(String model) {
        return model.startsWith("SM-J50") || model.startsWith("SM-J51");
    }

    public static boolean isSamsungJ3(String model) { return model.startsWith("SM-J3109") || model.startsWith("SM-J320"); }

    private static boolean isNexus5(String model) {
        return model.equalsIgnoreCase("Nexus 5");
    }

    private static boolean isNexus6P(String model) {
        return model.equalsIgnoreCase("Nexus 6P");
    }

    /**
     * These are whole-string matches ignoring case, so unlike the prefix checks a model with extra
     * trailing characters does not match.
     */
    private static boolean isLowEndDevice(String model) {
        return model.equalsIgnoreCase("SGH-T999") || model.equalsIgnoreCase("SCH-I535") || model.equalsIgnoreCase("SPH-L710T") || model.equalsIgnoreCase("SGH-I748") || model.equalsIgnoreCase("Gravity") || model.equalsIgnoreCase("SCH-L710") || model.equalsIgnoreCase("SPH-L710") || model.equalsIgnoreCase("SC-06D") || model.equalsIgnoreCase("GravityQuad") || model.equalsIgnoreCase("SHV-E210S") || model.equalsIgnoreCase("SCH-R530M") || model.equalsIgnoreCase("GT-I9300T") || model.equalsIgnoreCase("SHV-E210K") || model.equalsIgnoreCase("GT-I9300") || model.equalsIgnoreCase("SCH-S968C") || model.equalsIgnoreCase("GT-I9305") || model.equalsIgnoreCase("SGH-T999N") || model.equalsIgnoreCase("SHV-E210L") || model.equalsIgnoreCase("SCH-I939") || model.equalsIgnoreCase("SGH-T999V") || model.equalsIgnoreCase("SCH-R530C") || model.equalsIgnoreCase("SC-03E") || model.equalsIgnoreCase("SCH-S960L") || model.equalsIgnoreCase("SGH-T999L") || model.equalsIgnoreCase("SCH-R530U") || model.equalsIgnoreCase("SGH-I747M") || model.equalsIgnoreCase("GT-I9308") || model.equalsIgnoreCase("GT-I9305T") || model.equalsIgnoreCase("SCH-I939D") || model.equalsIgnoreCase("SCH-R530X") || model.equalsIgnoreCase("SAMSUNG-SGH-I747") || model.equalsIgnoreCase("SHW-M440S") || model.equalsIgnoreCase("SCH-I535PP") || model.equalsIgnoreCase("GT-I9305N");
    }

    private static boolean isMidRange(String model) {
        return model.equalsIgnoreCase("GT-I9500") || model.equalsIgnoreCase("GT-I9502") || model.equalsIgnoreCase("GT-I9505") || model.equalsIgnoreCase("SC-04E") || model.equalsIgnoreCase("SCH-I545") || model.equalsIgnoreCase("SCH-I959") || model.equalsIgnoreCase("SCH-R970") || model.equalsIgnoreCase("SGH-I337") || model.equalsIgnoreCase("SGH-M919") || model.equalsIgnoreCase("SHV-E300K") || model.equalsIgnoreCase("SHV-E300S") || model.equalsIgnoreCase("SPH-L720");
    }

    private static boolean isSamsungG900(String model) {
        return model.startsWith("SM-G900") || model.startsWith("GT-I9600");
    }

    /**
     * This includes every isSamsungG900 model, so those models are caught by the isHighEnd branch
     * in forDevice.
     */
    private static boolean isHighEnd(String model) {
        return isSamsungG900(model) || model.equalsIgnoreCase("SAMSUNG-SM-G870A") || model.startsWith("SM-G870") || model.startsWith("SM-G800") || model.equalsIgnoreCase("SAMSUNG-SM-G800A");
    }

    private static boolean isSamsungG925(String model) {
        return model.startsWith("SM-G925") || model.startsWith("SM-G920") || model.equalsIgnoreCase("SCV31") || model.equalsIgnoreCase("SAMSUNG-SM-G925A") || model.equalsIgnoreCase("404SC") || model.equalsIgnoreCase("SAMSUNG-SM-G920AZ") || model.equalsIgnoreCase("SAMSUNG-SM-G920A") || model.equalsIgnoreCase("SAMSUNG-SM-G890A");
    }

    private static boolean isSamsungN920(String model) {
        return model.startsWith("SM-N920");
    }

    private static boolean isSamsungG350(String model) {
        return model.startsWith("SM-G350");
    }

    private static boolean isGlass(String model) {
        return model.startsWith("Glass");
    }

    /**
     * Camera ids are -1 when no camera with that facing was found.
     */
    public boolean hasFrontCamera() { return frontCameraId >= 0; }

    public int getFrontCameraId() { return frontCameraId; }

    public int getBackCameraId() { return backCameraId; }

    public boolean hasBackCamera() {
        return backCameraId >= 0;
    }

    public float getMinExposure() {
        return minExposure;
    }

    /**
     * Any facing value other than CAMERA_FACING_BACK is treated as front.
     */
    public boolean hasCameraFacing(int facing) {
        return facing == Camera.CameraInfo.CAMERA_FACING_BACK ? hasBackCamera() : hasFrontCamera();
    }

    /**
     * Returns the index of the first camera reporting front facing. It returns -1 when there is
     * none or the platform is older than GINGERBREAD. Example: a back camera at 0 and a front
     * camera at 1 give 1 here and 0 from findBackCamera.
     */
    private static int findFrontCamera() {
        int cameraId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        return i;
                    }
                } catch (Exception ex) {
                    // A camera whose info cannot be read is logged and skipped, so the scan goes
                    // on with the next index.
                    ex.printStackTrace();
                }
            }
        }
        return cameraId;
    }

    /**
     * Same scan as findFrontCamera, but for the first back-facing camera.
     */
    private static int findBackCamera() {
        int cameraId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        return i;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cameraId;
    }

    /**
     * True only when the screen size class is LARGE or above and the density bucket is medium,
     * high, tv or xhigh. A large screen at any other density, for example xxhigh, returns false.
     */
    private static boolean isTabletSized(Context context) {
        boolean sw720dp = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (sw720dp) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_TV:
                case DisplayMetrics.DENSITY_XHIGH:
                    return true;
            }
        }
        return false;
    }

    /**
     * Chooses the flash mode for scanning. It returns OFF when noFlash is set or the device
     * reports no flash modes, TORCH if supported, else ON if supported, else OFF. Example:
     * supported [off, on, auto] gives ON, and [off, torch, on] gives TORCH.
     */
    public String getFlashMode(Camera.Parameters parameters) {
        if (noFlash) {
            return Camera.Parameters.FLASH_MODE_OFF;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null) {
            return Camera.Parameters.FLASH_MODE_OFF;
        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                || flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) ?
                    Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
        }

        return Camera.Parameters.FLASH_MODE_OFF;
    }

    public boolean isPreviewFlagSet() {
        return tablet;
    }

    /**
     * Returns the fixedFocus constructor argument.
     */
    public boolean isContinuousFocus() {
        return fixedFocus;
    }

    /**
     * Returns the fixedExposure constructor argument.
     */
    public boolean isFixedFocus() {
        return fixedExposure;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static boolean isSamsungN7000(String model) {
        return model.startsWith("GT-N7000") || model.startsWith("GT-N7005") || model.startsWith("SHV-E160") || model.endsWith("SGH-I717") || model.equals("SC-05D") || model.endsWith("SGH-T879") || model.equals("GT-I9220") || model.equals("GT-I9228") || model.equals("SCH-I889");
    }

    public static boolean isUnsupported() {
        return false;
    }

    /**
     * Frame rates are in the Camera API unit of fps times 1000, so 30 * 1000 means 30 fps. Example
     * with maxFPS 30000 and ranges [15000,15000], [7000,30000], [30000,30000], [15000,60000]: the
     * 60000 range is skipped, and [30000,30000] wins the tie on max through its higher min. With
     * maxForMax, the chosen max is used for both bounds. If no range is at or below maxFPS, the
     * parameters are left unchanged.
     */
    protected static void setFpsRangeNearest(Camera.Parameters parameters, int maxFPS, boolean maxForMax) {
        List<int[]> range = parameters.getSupportedPreviewFpsRange();
        if (range.size() == 0) {
            return;
        }

        int[] fpsRange = null;
        for (int[] r : range) {
            if (r[1] > maxFPS) {
                continue;
            }

            // Among the ranges with a max-fps of at most maxFPS, pick the one with the highest max-fps.
            // If two ranges share a max-fps, pick the one with the greater min-fps.
            if (fpsRange == null || r[1] > fpsRange[1] || (r[1] == fpsRange[1] && r[0] > fpsRange[0])) {
                fpsRange = r;
            }
        }

        if (fpsRange != null) {
            if (maxForMax) {
                // Pin both the min and max fps to the max
                parameters.setPreviewFpsRange(fpsRange[1], fpsRange[1]);
            } else {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
        }
    }

    /**
     * Uses the same filter as setFpsRangeNearest but breaks ties toward the wider range; with the
     * same example ranges it picks [7000,30000]. It has no option to pin both bounds and leaves
     * the parameters unchanged when nothing qualifies.
     */
    protected static void setFpsRangeMax(Camera.Parameters parameters, int maxFPS) {
        List<int[]> range = parameters.getSupportedPreviewFpsRange();
        if (range.size() == 0) {
            return;
        }

        int[] fpsRange = null;
        for (int[] r : range) {
            if (r[1] > maxFPS) {
                continue;
            }

            // Among the ranges with a max-fps of at most maxFPS, pick the one with the highest max-fps.
            // If two ranges share a max-fps, pick the one with the lower min-fps.
            if (fpsRange == null || r[1] > fpsRange[1] || (r[1] == fpsRange[1] && (r[0] < fpsRange[0]))) {
                fpsRange = r;
            }
        }

        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
    }

    /**
     * Passes the requested bias, the device's compensation step and its min and max compensation
     * indices to RatioClamp.clampRatio. It stores the returned integer as the compensation index,
     * which the Camera API applies as index times step.
     */
    public static void setExposureCompensation(Camera.Parameters parameters, float bias) {
        int minBias = parameters.getMinExposureCompensation();
        int maxBias = parameters.getMaxExposureCompensation();
        int clampedBias = RatioClamp.clampRatio(bias, parameters.getExposureCompensationStep(), minBias, maxBias);

        parameters.setExposureCompensation(clampedBias);
    }

    public boolean isLockedExposure() {
        return lockedExposure;
    }

    /**
     * Implementations write straight into params; as with any Camera.Parameters, the caller must
     * hand them back to the camera for them to take effect.
     */
    public abstract void applyParameters(Camera.Parameters params, float bias);

    /**
     * Hook for adjusting scan settings per device; it does nothing unless overridden, as
     * GpuLocalizationConfigurator does.
     */
    public void configure(ScanSettings settings) {

    }
}
