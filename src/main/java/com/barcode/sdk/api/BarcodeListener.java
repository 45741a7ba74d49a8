package com.barcode.sdk.api;

/**
 * Receives the codes the scanner decodes and the text searched in its search bar.
 */
public interface BarcodeListener {
    void didScanBarcode(String data, String symbology);

    void didManualSearch(String text);
}
