/*
 * Holds two horizontal bands spanning the full width and centred on 0.5, a 0.2-tall narrow one and
 * a 0.25-tall wide one, plus an optional pattern.
 */
package com.belritra.picker.config;

import android.graphics.RectF;

import java.util.regex.Pattern;

public class ScanConfig {
    public RectF narrowRegion = new RectF(0.0f, 0.4f, 1.0f, 0.6f);
    public RectF wideRegion = new RectF(0.0f, 0.375f, 1.0f, 0.625f);
    public Pattern pattern = null;

    @Override
    public Object clone() {
        return copy();
    }


    /**
     * Copies the region values into the new object's own RectFs, so the copy's regions are
     * independent; the Pattern reference is shared.
     */
    public ScanConfig copy() {
        ScanConfig scanConfig = new ScanConfig();
        scanConfig.wideRegion.set(this.wideRegion);
        scanConfig.narrowRegion.set(this.narrowRegion);
        scanConfig.pattern = this.pattern;
        return scanConfig;
    }

}
