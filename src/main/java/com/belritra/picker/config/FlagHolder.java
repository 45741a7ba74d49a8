/*
 * Holds a single boolean flag read through isEnabled, false by default.
 */
package com.belritra.picker.config;

public class FlagHolder {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

}
