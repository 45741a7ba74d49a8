package com.d.scanner;

import com.barcode.capture.scanner.ScanResult;

/**
 * Receives each raw camera frame with its size and the scan state.
 */
public interface ScanFrameListener {
    void onFrame(byte[] frame, int width, int height, ScanResult result);
}
