package com.belritra.engine;

import com.barcode.capture.scanner.ScanResult;
import com.belritra.picker.FrameData;
import com.belritra.picker.config.FlagHolder;
import com.belritra.recognition.BarcodeResult;
import com.belritra.recognition.BarcodeTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the current scanning state.
 */
public class ScanTracker implements ScanResult, FrameData {
    /** tracker from native layer */
    BarcodeTracker tracker;

    /** tracked codes, mapped to whether they have been reported */
    private HashMap<BarcodeResult, Boolean> seenCodes;

    /** current camera zoom */
    private float zoom = 0f;

    /** paused state */
    private boolean paused = false;

    /** is frame processing finished */
    private boolean finished = false;

    /** rotation of the frame */
    private int rotation = 90;

    /** current preview size */
    private int previewWidth, previewHeight;

    /** result filter */
    private FlagHolder resultFilter = null;

    /** Construct tracker */
    public ScanTracker(BarcodeTracker tracker) {
        this.tracker = tracker;
        this.seenCodes = new HashMap<BarcodeResult, Boolean>();

        // Starts unpaused and unfinished, and also resets the tracker passed in.
        reset();
    }

    /** Reset tracker and flags */
    public void reset() {
        // Clears the flags, then resets the native tracker and sets zoom back to 0.
        resetFlags();
        resetTracker();
    }

    /** Set preview size */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }


    /** get current preview width */
    @Override public int getPreviewWidth() {
        return previewWidth;
    }

    /** get current preview height */
    @Override public int getPreviewHeight() {
        return previewHeight;
    }

    /** get frame rotation */
    @Override public int getRotation() {
        return rotation;
    }

    /** set frame rotation */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** ScanResult: get the list of currently tracked codes - may change over time */
    @Override public List<BarcodeResult> getTrackedCodes() {
        return tracker.getTrackedCodes();
    }

    /** ScanResult: return the codes not reported yet and clear the seen codes */
    @Override public List<BarcodeResult> takeUnreported() {
        ArrayList<BarcodeResult> fresh = new ArrayList<BarcodeResult>();

        for (Map.Entry<BarcodeResult, Boolean> e : seenCodes.entrySet()) {
            if (!e.getValue()) {
                fresh.add(e.getKey());
            }
        }

        seenCodes.clear();

        return fresh;
    }

    /** ScanResult: check if processing is paused */
    @Override public boolean isPaused() {
        return paused;
    }

    /** isFinished flag - full stop */
    public boolean isFinished() {
        return finished;
    }

    /** reset both finished and paused flags */
    public void resetFlags() {
        paused = finished = false;
    }

    /** check if there are actually any tracked codes */
    public boolean hasTrackedCodes() {
        // Queries the native tracker on each call; seenCodes plays no part here.
        return !tracker.getTrackedCodes().isEmpty();
    }

    /** reset native tracker and zoom */
    public void resetTracker() {
        tracker.reset();
        zoom = 0;
    }

    /** set the current zoom  */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /** set the result filter */
    public void setResultFilter(FlagHolder filter) {
        this.resultFilter = filter;
    }

    /** get result filter */
    public FlagHolder getResultFilter() {
        return resultFilter;
    }

    /** mark all currently tracked codes as not yet reported */
    public void markAllPending() {
        // Sets each code tracked right now to false. Codes no longer tracked keep their entry
        // until takeUnreported clears the map. Keys are matched by BarcodeResult's equals and
        // hashCode.
        for(BarcodeResult code : getTrackedCodes()) {
            seenCodes.put(code, false);
        }
    }
}
