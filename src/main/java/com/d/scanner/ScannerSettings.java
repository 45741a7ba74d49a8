package com.d.scanner;

import com.d.a.a.a_2;
import com.belritra.picker.i;
import com.belritra.recognition.Native;

/**
 * Wraps the scan settings used to create a scanner view.
 * 
 */
@SuppressWarnings("UnusedDeclaration")
@Deprecated
public class ScannerSettings {

	private final i settings;

	/**
	 * Use create(); each instance starts from the native preset value.
	 */
	private ScannerSettings() {
        int settingsDefaults = Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get();
		this.settings = i.d(settingsDefaults);
	}
	
	/**
	 * Other ranges leave settings unchanged; a null range throws NullPointerException.
	 */
	public void setWorkingRange(a_2.b_2 range) {
		switch (range) {
		case STANDARD_RANGE:
			settings.a(1);
			break;
		case LONG_RANGE:
			settings.a(2);
			break;
		}
	}

	public static ScannerSettings create() {
		return new ScannerSettings();
	}

    public i getSettings() {
        // The live object, not a copy; changes to it reach this instance.
        return settings;
    }

    public int getIntSetting(String identifier) {
        return settings.a(identifier);
    }

    public void setFlags(int symbologies) {
        settings.f(symbologies);
    }
}
