package com.belritra.picker;

import android.graphics.RectF;

import com.belritra.recognition.FrameSettings;

/**
 * Configure scanning areas and symbologies.
 */
public class ScanningParams {
    /**
     * Flags denoting which symbologies shall be scanned.
     */
    public int symbologyMask = FrameSettings.UNSPECIFIED;

    /**
     * Flags denoting under which orientations the barcode shall be scanned.
     */
    public int orientation = FrameSettings.UNSPECIFIED;

    /**
     * The full scan area, starting from {@code (x,y)=(0,0)} to {@code (x,y)=(1,1)}.
     */
    public RectF fullArea = new RectF(0, 0, 1, 1);

    /**
     * The active scan area, starting from {@code (x,y)=(0,0)} to {@code (x,y)=(1,1)}.
     */
    public RectF activeArea = new RectF(0, 0, 1, 1);

    /**
     * The restricted scan area, starting from {@code (x,y)=(0,0)} to {@code (x,y)=(1,1)}.
     */
    public RectF restrictedArea = new RectF(0, 0, 1, 1);

    /**
     * The size level of the image used for recognition.
     */
    public int sizeLevel = 2;

    /** 1 swaps the frame's width and height for recognition. */
    public int rotationMode = 0;

    @Override
    public Object clone() {
        // Delegates to copy() so the clone gets its own rectangles instead of sharing them with
        // this instance.
        return copy();
    }

    /**
     * Copy function
     * 
     * @return a deep copy of this instance of {@link ScanningParams}
     */
    public ScanningParams copy() {
        ScanningParams params = new ScanningParams();
        params.symbologyMask = this.symbologyMask;
        // set() copies the values into the new instance's own rectangles, so later changes to
        // either side do not reach the other.
        params.fullArea.set(this.fullArea);
        params.activeArea.set(this.activeArea);
        params.orientation = this.orientation;
        params.restrictedArea.set(this.restrictedArea);
        params.sizeLevel = this.sizeLevel;
        params.rotationMode = this.rotationMode;
        return params;
    }
}
