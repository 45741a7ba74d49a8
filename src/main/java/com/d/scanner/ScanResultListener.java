package com.d.scanner;

import com.barcode.capture.scanner.ScanResult;

/**
 * Receives the scan state after each recognized frame.
 */
public interface ScanResultListener {
    void onScanResult(ScanResult result);
}
