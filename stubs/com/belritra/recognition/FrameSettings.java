// Stand-in for the native recognition settings: enabled symbologies (a bit mask of BarcodeResult.SYMBOLOGY_*), options, properties and scan areas (0..1 of the frame).
package com.belritra.recognition;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

public class FrameSettings {
    public static final int UNSPECIFIED = -1;
    public static final int DEFAULT_SYMBOLOGIES = BarcodeResult.SYMBOLOGY_EAN13 | BarcodeResult.SYMBOLOGY_UPC12
            | BarcodeResult.SYMBOLOGY_UPCE | BarcodeResult.SYMBOLOGY_EAN8 | BarcodeResult.SYMBOLOGY_CODE128
            | BarcodeResult.SYMBOLOGY_QR;
    /** Bit of a preset value (Native.SC_HIDDEN_PRESET_*): the default symbologies. */
    static final int PRESET = 1 << 30;

    private final long handle;
    int symbologies;
    int maxCodes = 1, recognitionLevel, orientation = UNSPECIFIED, rotation, focusMode;
    RectF restrictedArea = new RectF(0, 0, 1, 1), activeArea = new RectF(0, 0, 1, 1), fullArea = new RectF(0, 0, 1, 1);
    final Map<String, Integer> properties = new HashMap<>();
    final Map<Integer, DeviceOrientationConstants> options = new HashMap<>();

    private FrameSettings(int symbologies) {
        this.symbologies = (symbologies & PRESET) != 0 ? DEFAULT_SYMBOLOGIES : symbologies;
        handle = Native.put(this);
    }

    public static FrameSettings create(int symbologies) {
        return new FrameSettings(symbologies);
    }

    public FrameSettings copy() {
        FrameSettings c = new FrameSettings(symbologies);
        c.maxCodes = maxCodes;
        c.recognitionLevel = recognitionLevel;
        c.orientation = orientation;
        c.rotation = rotation;
        c.focusMode = focusMode;
        c.restrictedArea = new RectF(restrictedArea);
        c.activeArea = new RectF(activeArea);
        c.fullArea = new RectF(fullArea);
        c.properties.putAll(properties);
        for (Map.Entry<Integer, DeviceOrientationConstants> e : options.entrySet()) c.options.put(e.getKey(), e.getValue().copy(c));
        return c;
    }

    public long getHandle() { return handle; }

    public DeviceOrientationConstants getSymbologySettings(int symbology) {
        DeviceOrientationConstants o = options.get(symbology);
        if (o == null) {
            o = new DeviceOrientationConstants(this, symbology);
            o.enabled = symbology > 0 && (symbologies & symbology) != 0;
            options.put(symbology, o);
        }
        return o;
    }

    public int getProperty(String key) {
        Integer v = properties.get(key);
        return v == null ? 0 : v;
    }

    public void setProperty(String key, int value) { properties.put(key, value); }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        symbologies = enabled ? symbologies | symbology : symbologies & ~symbology;
    }

    public boolean isSymbologyEnabled(int symbology) { return (symbologies & symbology) != 0; }

    public void setMaxNumberOfCodesPerFrame(int n) { maxCodes = n; }
    public void setRecognitionLevel(int level) { recognitionLevel = level; }
    public int getRecognitionLevel() { return recognitionLevel; }
    public void setOrientation(int o) { if (o != UNSPECIFIED) orientation = o; }
    public int getOrientation() { return orientation; }
    /** UNSPECIFIED keeps the enabled symbologies. */
    public void setSymbologyMask(int mask) { if (mask != UNSPECIFIED) symbologies = mask; }
    public int getSymbologyMask() { return symbologies; }
    public void setRestrictedArea(RectF r) { restrictedArea = new RectF(r); }
    public RectF getRestrictedArea() { return new RectF(restrictedArea); }
    public void setActiveArea(RectF r) { activeArea = new RectF(r); }
    public RectF getActiveArea() { return new RectF(activeArea); }
    public void setFullArea(RectF r) { fullArea = new RectF(r); }
    public RectF getFullArea() { return new RectF(fullArea); }
    public void setRotation(int r) { rotation = r; }
    public void setFocusMode(int m) { focusMode = m; }
}
