// Stand-in for the native recognition library's orientation constants, also used as the options object of one symbology (or of an engine option key).
package com.belritra.recognition;

import java.util.HashMap;
import java.util.Map;

public class DeviceOrientationConstants {
    public static final int ORIENTATION_0 = 0, ORIENTATION_1 = 1, ORIENTATION_2 = 2, ORIENTATION_3 = 3,
            ORIENTATION_4 = 4, ORIENTATION_5 = 5, ORIENTATION_6 = 6, ORIENTATION_7 = 7;

    private final FrameSettings owner;
    private final int key;
    boolean enabled;
    int value;
    final Map<String, Boolean> options = new HashMap<>();

    DeviceOrientationConstants(FrameSettings owner, int key) {
        this.owner = owner;
        this.key = key;
    }

    DeviceOrientationConstants copy(FrameSettings newOwner) {
        DeviceOrientationConstants c = new DeviceOrientationConstants(newOwner, key);
        c.enabled = enabled;
        c.value = value;
        c.options.putAll(options);
        return c;
    }

    /** For a symbology this enables it in its settings. */
    public void set(boolean enabled) {
        this.enabled = enabled;
        if (key > 0) owner.setSymbologyEnabled(key, enabled);
    }

    public void set(int value) {
        this.value = value;
        if (key == BarcodeResult.OPTION_LEVEL) owner.setRecognitionLevel(value);
    }

    public void setProperty(String name, boolean on) {
        options.put(name, on);
    }

    public void setOption(String name, boolean on) {
        options.put(name, on);
    }
}
