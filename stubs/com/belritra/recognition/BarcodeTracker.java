// Stand-in for the native barcode tracker: the codes the frame processor found in its last frame.
package com.belritra.recognition;

import java.util.ArrayList;
import java.util.List;

public class BarcodeTracker {
    private final FrameProcessor processor;

    public BarcodeTracker(long processorHandle) {
        processor = Native.get(processorHandle);
    }

    public List<BarcodeResult> getTrackedCodes() {
        return new ArrayList<>(processor.results);
    }

    public void reset() {
        processor.results.clear();
    }
}
