// Stand-in for the native recognition library's barcode result: symbology bits, option keys and one decoded code.
package com.belritra.recognition;

import com.google.zxing.BarcodeFormat;

public class BarcodeResult {
    public static final int SYMBOLOGY_UNKNOWN = 0;
    public static final int SYMBOLOGY_EAN13 = 1, SYMBOLOGY_UPC12 = 1 << 1, SYMBOLOGY_UPCE = 1 << 2, SYMBOLOGY_EAN8 = 1 << 3,
            SYMBOLOGY_CODE39 = 1 << 4, SYMBOLOGY_CODE93 = 1 << 5, SYMBOLOGY_CODE128 = 1 << 6, SYMBOLOGY_ITF = 1 << 7,
            SYMBOLOGY_QR = 1 << 8, SYMBOLOGY_DATAMATRIX = 1 << 9, SYMBOLOGY_PDF417 = 1 << 10, SYMBOLOGY_AZTEC = 1 << 11,
            SYMBOLOGY_MAXICODE = 1 << 12, SYMBOLOGY_CODABAR = 1 << 13, SYMBOLOGY_GS1_DATABAR = 1 << 14,
            SYMBOLOGY_GS1_DATABAR_EXPANDED = 1 << 15, SYMBOLOGY_TWO_DIGIT_ADD_ON = 1 << 16, SYMBOLOGY_FIVE_DIGIT_ADD_ON = 1 << 17,
            SYMBOLOGY_CODE11 = 1 << 18, SYMBOLOGY_CODE25 = 1 << 19, SYMBOLOGY_MSI_PLESSEY = 1 << 20,
            SYMBOLOGY_MICROPDF417 = 1 << 21, SYMBOLOGY_GS1_DATABAR_LIMITED = 1 << 22, SYMBOLOGY_KIX = 1 << 23,
            SYMBOLOGY_RM4SCC = 1 << 24;
    /** Option keys that are not symbologies: engine-wide options and the recognition level. */
    public static final int OPTION_PRIMARY = -1, OPTION_SECONDARY = -2, OPTION_LEVEL = -3;
    /** The symbology whose leading zero may be removed: a UPC-A read as EAN-13. */
    public static final int LEADING_ZERO_SYMBOLOGY = SYMBOLOGY_UPC12;

    private final String data;
    private final int symbology;
    private final boolean extended;
    private final float[] location;

    BarcodeResult(String data, int symbology, boolean extended, float[] location) {
        this.data = data;
        this.symbology = symbology;
        this.extended = extended;
        this.location = location;
    }

    public boolean isDecoded() { return data != null; }
    public String getData() { return data; }
    public int getSymbology() { return symbology; }
    public boolean isExtended() { return extended; }
    /** Corner points x0,y0,x1,y1,... in frame pixels. */
    public float[] getLocation() { return location; }

    static int toSymbology(BarcodeFormat f) {
        switch (f) {
            case EAN_13: return SYMBOLOGY_EAN13;
            case UPC_A: return SYMBOLOGY_UPC12;
            case UPC_E: return SYMBOLOGY_UPCE;
            case EAN_8: return SYMBOLOGY_EAN8;
            case CODE_39: return SYMBOLOGY_CODE39;
            case CODE_93: return SYMBOLOGY_CODE93;
            case CODE_128: return SYMBOLOGY_CODE128;
            case ITF: return SYMBOLOGY_ITF;
            case QR_CODE: return SYMBOLOGY_QR;
            case DATA_MATRIX: return SYMBOLOGY_DATAMATRIX;
            case PDF_417: return SYMBOLOGY_PDF417;
            case AZTEC: return SYMBOLOGY_AZTEC;
            case MAXICODE: return SYMBOLOGY_MAXICODE;
            case CODABAR: return SYMBOLOGY_CODABAR;
            case RSS_14: return SYMBOLOGY_GS1_DATABAR;
            case RSS_EXPANDED: return SYMBOLOGY_GS1_DATABAR_EXPANDED;
            default: return SYMBOLOGY_UNKNOWN;
        }
    }

    /** The ZXing format of a symbology bit, or null where ZXing has none (Code 11, Code 25, MSI, ...). */
    static BarcodeFormat toFormat(int symbology) {
        for (BarcodeFormat f : BarcodeFormat.values()) if (toSymbology(f) == symbology && symbology != 0) return f;
        return null;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof BarcodeResult)) return false;
        BarcodeResult r = (BarcodeResult) o;
        return symbology == r.symbology && (data == null ? r.data == null : data.equals(r.data));
    }

    @Override public int hashCode() {
        return symbology * 31 + (data == null ? 0 : data.hashCode());
    }
}
