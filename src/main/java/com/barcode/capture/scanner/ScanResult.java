package com.barcode.capture.scanner;

import com.belritra.recognition.BarcodeResult;

import java.util.List;

/**
 * The state of a scan after a frame: the codes tracked and those not reported yet.
 */
public interface ScanResult {
    int getPreviewWidth();

    int getPreviewHeight();

    int getRotation();

    List<BarcodeResult> getTrackedCodes();

    List<BarcodeResult> takeUnreported();

    boolean isPaused();
}
