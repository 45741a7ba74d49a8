package com.barcode.sdk.api;

/**
 * The overlay drawn over the scanner's camera preview.
 */
public interface OverlayView {
    void addBarcodeListener(BarcodeListener listener);

    void setSearchBarVisible(boolean visible);
}
