/*
 * Wraps one ScanSettings built from a preset read through Native. Its setters turn a range mode
 * into a scan level and pass a symbology mask to the recognition settings.
 */
package com.d.scanner;

import com.capture.sdk.api.PickerOptions;
import com.belritra.picker.ScanSettings;
import com.belritra.recognition.Native;

/**
 * Wraps the scan settings used to create a scanner view.
 * 
 */
@SuppressWarnings("UnusedDeclaration")
@Deprecated
public class ScannerSettings {

	private final ScanSettings settings;

	/**
	 * Private, so instances come only from create().
	 */
	private ScannerSettings() {
        int settingsDefaults = Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get();
		this.settings = ScanSettings.createWithType(settingsDefaults);
	}
	
	public void setWorkingRange(PickerOptions.RangeMode range) {
		// Other modes leave the level unchanged; a null range throws NullPointerException here.
		switch (range) {
		case STANDARD_RANGE:
			settings.setScanLevel(1);
			break;
		case LONG_RANGE:
			settings.setScanLevel(2);
			break;
		}
	}

	public static ScannerSettings create() {
		return new ScannerSettings();
	}

    /**
     * Returns the wrapped field itself, so changes made through it affect this wrapper.
     */
    public ScanSettings getSettings() {
        return settings;
    }

    public int getIntSetting(String identifier) {
        return settings.getIntParam(identifier);
    }

    public void setFlags(int symbologies) {
        settings.getRecognitionSettings().setSymbologyMask(symbologies);
    }
}
