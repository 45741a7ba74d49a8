package com.barcode.sdk.api;

/**
 * Receives the text searched in the scanner's search bar.
 */
public interface ManualSearchListener {
    void onManualSearch(String text);
}
