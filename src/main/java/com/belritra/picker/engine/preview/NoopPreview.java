/*
 * Satisfies FrameResults with every method doing nothing. The constructor ignores the tracker and
 * view API, and context, frame state, scan area and transform updates are all discarded.
 */
package com.belritra.picker.engine.preview;

import android.content.Context;
import android.graphics.Matrix;

import com.belritra.picker.config.ScanConfig;
import com.belritra.engine.FrameResults;
import com.belritra.engine.ScanTracker;

public class NoopPreview implements FrameResults {


    public NoopPreview(ScanTracker tracker, FrameResults.ViewApi api) {
        // NO-OP
    }

    @Override
    public void setContext(Context mContext) {
        // NO-OP
    }

    @Override
    public void setState(FrameResults.FrameResult state, int trackedCount) {
        // NO-OP
    }


    @Override
    public void setScanArea(ScanConfig nativeConfig) {
        // NO-OP
    }


    @Override
    public void setTransform(Matrix unitToView) {
        // NO-OP
    }

}
