package com.belritra.picker;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.belritra.picker.config.ScanConfig;
import com.belritra.recognition.BarcodeResult;
import com.belritra.recognition.DeviceOrientationConstants;
import com.belritra.recognition.FrameSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings for the scan process.
 */
public class ScanSettings {

    @Override
    public Object clone() {
        // Delegates to the copy constructor, so the result has its own areas, parameters map and
        // recognition settings.
        return copy();
    }

    /** The scan level */
    protected int scanLevel = 1;

    /** The center of the scan area */
    private PointF center = new PointF(0.5f, 0.5f);

    /** True if the ocr recognition is enabled */
    private boolean ocrEnabled = false;

    /** True if the active area has been enabled. */
    private boolean activeAreaEnabled = false;

    /** The zoom level */
    private float zoomLevel = 0f;

    /** The code count */
    private int codeCount = 0;

    /** The active scanning area used in landscape orientation (index 0). */
    private RectF primaryArea = new RectF(0f, 0.375f, 1f, 0.625f);

    /** The active scanning area used in portrait orientation (index 1). */
    private RectF secondaryArea = new RectF(0f, 0.4f, 1f, 0.6f);

    /** The label of these settings */
    private String label = null;

    /** Additional parameters that have been set, by key. */
    private HashMap<String, Object> parameters = new HashMap<>();

    /** True if the tracking should be used. False if it shouldn't */
    private boolean tracking = false;

    /** The recognition settings. */
    protected FrameSettings recognitionSettings;

    /** The scanning parameters for the portrait orientation. */
    private ScanningParams portraitParams = null;

    /** The scanning parameters for the landscape orientation. */
    private ScanningParams landscapeParams = null;

    /** The listener of these settings. */
    private ScanConfig listener = null;

    /**
     * Creates a new instance of the {@link ScanSettings} object.
     *
     * @param symbologies The symbologies which are used for recognising codes on camera frames.
     */
    protected ScanSettings(int symbologies) {
        this.recognitionSettings = FrameSettings.create(symbologies);
        // These defaults go only into the parameters map; nothing in the constructor passes them
        // to recognitionSettings.
        this.parameters.put("ocrRegularExpression", "\\b[0-9O]{8,13}\\b");
        this.parameters.put("ocrMode", false);
    }

    /**
     * Creates a copy of the given settings.
     *
     * @param other the settings to copy.
     */
    @SuppressWarnings("unchecked")
    protected ScanSettings(ScanSettings other) {
        this.recognitionSettings = other.recognitionSettings.copy(); // performs a deep copy
        this.scanLevel = other.scanLevel;
        this.center = new PointF(other.center.x, other.center.y);
        this.ocrEnabled = other.ocrEnabled;
        this.activeAreaEnabled = other.activeAreaEnabled;
        this.zoomLevel = other.zoomLevel;
        this.codeCount = other.codeCount;
        this.primaryArea = new RectF(other.primaryArea);
        this.secondaryArea = new RectF(other.secondaryArea);
        this.label = other.label;
        // HashMap.clone() is shallow: the map itself is new, but its values are the same objects
        // as in the other instance.
        this.parameters = (HashMap<String, Object>) other.parameters.clone();
        this.tracking = other.tracking;
        if (other.portraitParams != null) {
            this.portraitParams = other.portraitParams.copy();
        }
        if (other.landscapeParams != null) {
            this.landscapeParams = other.landscapeParams.copy();
        }
        if (other.listener != null) {
            // The listener is copied rather than shared, so the copy and the original each hold
            // their own.
            this.listener = other.listener.copy();
        }
    }

    /**
     * Sets the scan level.
     * 
     * @param level the scanning level to set
     */
    public void setScanLevel(int level) {
        this.scanLevel = level;
    }

    /**
     * Return the scan level.
     * 
     * @return the scanLevel
     */
    public int getScanLevel() {
        return scanLevel;
    }

    /**
     * Sets the maximum amount of codes per frame on the recognition settings.
     *
     * @param codesPerFrame the amount of codes per frame to scan
     */
    public void setMaxCodesPerFrame(int codesPerFrame) {
        this.recognitionSettings.setMaxNumberOfCodesPerFrame(codesPerFrame);
    }

    /**
     * Return true if we are doing recognition in ocr mode, false otherwise.
     * 
     * @return True if we are doing recognition in ocr mode, false otherwise.
     */
    public boolean isOcrEnabled() {
        return this.ocrEnabled;
    }

    /**
     * Sets whether or not the active scanning area is used.
     * 
     * @param enableActiveArea true to use the active area
     */
    public void setActiveAreaEnabled(boolean enableActiveArea) {
        this.activeAreaEnabled = enableActiveArea;
    }

    /**
     * Sets the active area height. Uses the center of the scan settings to determine where the bar
     * should be placed.
     * 
     * @param height A floating point number between 0 and 1, where 1 means the bar takes the entire
     *            height and 0 means it has no height at all.
     */
    public void setAreaHeight(float height) {
        // The bar is centered on center.y, e.g. height 0.3 with center y 0.5 gives top 0.35 and
        // bottom 0.65. Results are not clamped to 0..1, and both areas are reset to the full
        // width.
        height *= 0.5f;
        this.secondaryArea.set(0F, this.center.y - height, 1F, this.center.y + height);
        this.primaryArea.set(0F, this.center.y - height, 1F, this.center.y + height);
    }

    /**
     * Defines the active area for the given orientation and enables it. The rectangle's bounds must
     * be between (0 / 0) and (1 / 1), otherwise an error is logged and nothing changes.
     * 
     * @param index 0 for landscape or 1 for portrait
     * @param rect A rectangle defining the active area for the specified index between (0 / 0) and
     *            (1 / 1)
     */
    public void setActiveArea(int index, RectF rect) {
        // A null rect throws NullPointerException here. A zero-sized rectangle passes, but a
        // negative width or height is rejected.
        if (rect.height() < 0 || rect.width() < 0 || rect.top > 1 || rect.top < 0 || rect.left > 1
            || rect.left < 0 || rect.bottom > 1 || rect.bottom < 0 || rect.right > 1
            || rect.right < 0) {
            Log.e("BelritraSDK", "calling setActiveScanningArea with an invalid rectangle.");
            return;
        }
        // Indices other than 0 and 1 pass validation but change nothing and leave
        // activeAreaEnabled as it was.
        if (index == 0) {
            this.primaryArea.set(rect);
            this.activeAreaEnabled = true;
        }
        if (index == 1) {
            this.secondaryArea.set(rect);
            this.activeAreaEnabled = true;
        }
    }

    /**
     * Returns the active area for the specified index. If the active area is not enabled, the full
     * area is returned; for an unknown index, null is returned.
     *
     * @param index 0 for landscape or 1 for portrait
     * @return the active area for the requested index
     */
    public RectF getActiveArea(int index) {
        if (!this.activeAreaEnabled) {
            // A new full-frame rectangle is returned on each call while the active area is
            // disabled.
            return new RectF(0, 0, 1, 1);
        }
        RectF rv = null;
        if (index == 0) {
            // The field itself is returned, so changes the caller makes to it change these
            // settings.
            rv = this.primaryArea;
        } else if (index == 1) {
            rv = this.secondaryArea;
        }
        return rv;
    }

    /**
     * Returns the label.
     *
     * @return the label for this context
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Creates a new instance of the {@link ScanSettings} object with the default symbologies.
     */
    protected ScanSettings() {
        // this(...) has to come first; the leading zero option can only be set once the
        // recognition settings exist.
        this(FrameSettings.DEFAULT_SYMBOLOGIES);
        // sets default setting to remove leading zero
        getRecognitionOption(BarcodeResult.LEADING_ZERO_SYMBOLOGY).setOption("remove_leading_zero", true);
    }

    /**
     * Creates a new instance of the {@link ScanSettings} object with the default symbologies.
     *
     * @return a newly created instance of {@link ScanSettings}.
     */
    public static ScanSettings createDefault() {
        ScanSettings result = new ScanSettings();
        // Both factory methods raise the limit to 500 codes per frame; the constructors alone
        // leave the limit FrameSettings starts with.
        result.setMaxCodesPerFrame(500);
        return result;
    }

    /**
     * Creates a new instance of the {@link ScanSettings} object with symbologies to be recognized
     * as passed.
     *
     * @param symbologies The symbologies which should be recognized on camera frames.
     * @return a newly created instance of {@link ScanSettings} with the specified symbologies
     *         activated.
     */
    public static ScanSettings createWithType(int symbologies) {
        ScanSettings result = new ScanSettings(symbologies);
        result.setMaxCodesPerFrame(500);
        return result;
    }

    /**
     * Get the recognition option for a symbology.
     *
     * @param barcodeType See {@link BarcodeResult}.
     * @return the DeviceOrientationConstants
     */
    public DeviceOrientationConstants getRecognitionOption(int barcodeType) {
        return this.recognitionSettings.getSymbologySettings(barcodeType);
    }

    /**
     * Get Integer Param.
     *
     * @param param the param code
     * @return the param int value
     */
    public int getIntParam(String param) {
        // The key is passed through as given, without the name translation that setParameter
        // applies.
        return this.recognitionSettings.getProperty(param);
    }

    /**
     * @param key The index for the parameter to set as a string
     * @param value A value for this
     */
    public void setParameter(String key, Object value) {
        // The map stores the key as passed, before translation, so getParameters() shows the
        // public name while recognitionSettings receives the translated one.
        this.parameters.put(key, value);
        // translate some key names:
        if (key.equals("blurryRecognition")) {
            key = "blurry_enabled";
        }
        if (key.equals("sharpRecognition")) {
            key = "sharp_enabled";
        }
        if (key.equals("checkDefaultLocation")) {
            key = "check_default_location";
        }
        if (key.equals("glareCompensation")) {
            key = "glare_compensation_enabled";
        }
        if (key.equals("highQualityGradients")) {
            key = "high_quality_localization_gradients";
        }

        // explicit special cases:
        if (key.equals("code39FullAsciiMode")) {
            if (value instanceof Boolean) {
                this.getRecognitionOption(BarcodeResult.SYMBOLOGY_CODE39).setOption("full_ascii",
                (Boolean) value);
            }
        } else {

            // before we set the flag on the settings, maybe we need to change the recognition level:
            // location highlighting requires at least recognition level 10:
            if (key.equals("location_highlighting_only") && value instanceof Boolean
                && (Boolean) value && this.getRecognitionLevel() < 10) {
                this.setRecognitionLevel(10);
            }

            // set the flag according to the datatype of the value
            if (value instanceof Boolean) {
                this.recognitionSettings.setProperty(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer) {
                this.recognitionSettings.setProperty(key, (Integer) value);
            } else if (value instanceof Short) {
                this.recognitionSettings.setProperty(key, (Short) value);
            } else if (value instanceof Byte) {
                this.recognitionSettings.setProperty(key, (Byte) value);
            }
        }
    }

    /**
     * Enables or disables the given symbology.
     *
     * @param symbology the symbology (see {@link BarcodeResult}).
     * @param enable true to enable the symbology, false to disable it.
     */
    public void setRecognitionFlag(int symbology, boolean enable) {
        this.recognitionSettings.setSymbologyEnabled(symbology, enable);
    }

    /**
     * Returns the code count.
     *
     * @return the code count.
     */
    public int getCodeCount() {
        return this.codeCount;
    }

    /**
     * Sets the code count.
     *
     * @param codeCount the number of codes
     */
    public void setCodeCount(int codeCount) {
        this.codeCount = codeCount;
    }

    /**
     * Sets the center of the scan area and moves both active areas to it.
     *
     * @param x relative x position between 0 and 1
     * @param y relative y position between 0 and 1
     */
    public void setCenter(float x, float y) {
        // Each area keeps its height and is recentered on y, e.g. the default landscape area 0.375
        // to 0.625 with y 0.3 becomes 0.175 to 0.425. x is stored, but both areas always span the
        // full width.
        center.set(x, y);
        float height = primaryArea.height() * 0.5f;
        primaryArea.set(0F, y - height, 1F, y + height);
        height = secondaryArea.height() * 0.5f;
        secondaryArea.set(0F, y - height, 1F, y + height);
    }

    /**
     * @return the center of the scan area
     */
    public PointF getCenter() {
        // The live PointF is returned; changing it directly does not move the active areas the way
        // setCenter does.
        return center;
    }

    /**
     * @return the zoomLevel
     */
    public float getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Access to the current recognition settings.
     *
     * @return the recognitionSettings
     */
    public FrameSettings getRecognitionSettings() {
        // The live instance is returned, and ScanAreaMapper writes the restricted scan area into
        // it, so callers see those changes here too.
        return this.recognitionSettings;
    }

    /**
     * Sets the recognitionlevel.
     *
     * @param level the level to set
     */
    public void setRecognitionLevel(int level) {
        this.recognitionSettings.setRecognitionLevel(level);
    }

    /**
     * @return the recognitionLevel
     */
    public int getRecognitionLevel() {
        return this.recognitionSettings.getRecognitionLevel();
    }

    /**
     * @return the parameters
     */
    public Map<String, Object> getParameters() {
        // This is the live map; entries put into it directly skip key translation and never reach
        // recognitionSettings.
        return parameters;
    }

    /**
     * Copy function
     * 
     * @return a deep copy of this object.
     */
    public ScanSettings copy() {
        return new ScanSettings(this);
    }

    /**
     * Returns true if tracking is enabled.
     * 
     * @return true if tracking is enabled, false otherwise.
     */
    public boolean isTracking() {
        return this.tracking;
    }

    /**
     * Getter function for the scanning parameters for portrait orientation, may be null if no
     * specific parameters have been set.
     *
     * @return the scanning parameters for portrait orientation, may be null.
     */
    public ScanningParams getPortraitParams() {
        return this.portraitParams;
    }

    /**
     * Getter function for the scanning parameters for landscape orientation, may be null if no
     * specific parameters have been set.
     *
     * @return the scanning parameters for landscape orientation, may be null.
     */
    public ScanningParams getLandscapeParams() {
        return this.landscapeParams;
    }

    /**
     * Get the previously-set listener (if any).
     *
     * @return the listener from these scan settings - may be null
     */
    public ScanConfig getListener() {
        return this.listener;
    }
}
