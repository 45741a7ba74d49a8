package com.d.scanner;

import com.barcode.sdk.api.OverlayView;

/**
 * The scanner widget: its overlay, start scanning and stop scanning.
 */
public interface ScannerWidget {
    OverlayView getOverlayView();

    void startScanning();

    void stopScanning();
}
