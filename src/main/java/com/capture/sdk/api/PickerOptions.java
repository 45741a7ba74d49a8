package com.capture.sdk.api;

/**
 * Options of the barcode picker: the symbologies and the working range.
 */
public class PickerOptions {
    public enum CaptureOptions {
        EAN13, UPC12, EAN8, UPCE, CODE128, CODE39, CODE93, CODE11, CODE25, ITF, QR, DATAMATRIX, PDF417,
        MICRO_PDF417, MSI_PLESSEY, GS1_DATABAR, GS1_DATABAR_EXPANDED, GS1_DATABAR_LIMITED, CODABAR, AZTEC,
        MAXICODE, TWO_DIGIT_ADD_ON, FIVE_DIGIT_ADD_ON, KIX, RM4SCC
    }

    public enum RangeMode {
        STANDARD_RANGE, LONG_RANGE
    }
}
