package com.d.scanner;

import com.barcode.capture.scanner.ScanResult;

/**
 * Receives the scan state after each recognized frame.
 */
public interface d_2 {
    void a(ScanResult result);
}
