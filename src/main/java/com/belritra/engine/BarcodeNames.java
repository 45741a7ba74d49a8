/*
 * Maps a numeric symbology constant from BarcodeResult to a fixed uppercase text label. It is one
 * static lookup with no state, and it is the opposite direction of SymbologyConverter, which turns
 * public capture options into these same numeric codes.
 */
package com.belritra.engine;

import com.belritra.recognition.BarcodeResult;

public class BarcodeNames {
  /**
   * Compares s against each constant in turn and returns the first match. preferGs1 changes only
   * three results: CODE128 becomes "GS1-128", QR becomes "GS1-QR" and DATAMATRIX becomes
   * "GS1-DATAMATRIX". Every other name, the GS1 DataBar ones included, is the same either way.
   */
  public static String symbologyName(int s, boolean preferGs1) {
    if (s == BarcodeResult.SYMBOLOGY_EAN13) {
      return "EAN13";
    } else if (s == BarcodeResult.SYMBOLOGY_EAN8) {
      return "EAN8";
    } else if (s == BarcodeResult.SYMBOLOGY_UPC12) {
      return "UPC12";
    } else if (s == BarcodeResult.SYMBOLOGY_UPCE) {
      return "UPCE";
    } else if (s == BarcodeResult.SYMBOLOGY_CODE11) {
      return "CODE11";
    } else if (s == BarcodeResult.SYMBOLOGY_CODE128) {
      return preferGs1 ? "GS1-128" : "CODE128";
    } else if (s == BarcodeResult.SYMBOLOGY_CODE25) {
      return "CODE25";
    } else if (s == BarcodeResult.SYMBOLOGY_CODE39) {
      return "CODE39";
    } else if (s == BarcodeResult.SYMBOLOGY_CODE93) {
      return "CODE93";
    } else if (s == BarcodeResult.SYMBOLOGY_ITF) {
      return "ITF";
    } else if (s == BarcodeResult.SYMBOLOGY_QR) {
      return preferGs1 ? "GS1-QR" : "QR";
    } else if (s == BarcodeResult.SYMBOLOGY_DATAMATRIX) {
      return preferGs1 ? "GS1-DATAMATRIX" : "DATAMATRIX";
    } else if (s == BarcodeResult.SYMBOLOGY_MSI_PLESSEY) {
      return "MSI";
    } else if (s == BarcodeResult.SYMBOLOGY_PDF417) {
      return "PDF417";
    } else if (s == BarcodeResult.SYMBOLOGY_MICROPDF417) {
      return "MICROPDF417";
    } else if (s == BarcodeResult.SYMBOLOGY_GS1_DATABAR) {
      return "GS1-DATABAR";
    } else if (s == BarcodeResult.SYMBOLOGY_GS1_DATABAR_EXPANDED) {
      return "GS1-DATABAR-EXPANDED";
    } else if (s == BarcodeResult.SYMBOLOGY_GS1_DATABAR_LIMITED) {
      return "GS1-DATABAR-LIMITED";
    } else if (s == BarcodeResult.SYMBOLOGY_CODABAR) {
      return "CODABAR";
    } else if (s == BarcodeResult.SYMBOLOGY_AZTEC) {
      return "AZTEC";
    } else if (s == BarcodeResult.SYMBOLOGY_MAXICODE) {
      return "MAXICODE";
    } else if (s == BarcodeResult.SYMBOLOGY_TWO_DIGIT_ADD_ON) {
      return "TWO-DIGIT-ADD-ON";
    } else if (s == BarcodeResult.SYMBOLOGY_FIVE_DIGIT_ADD_ON) {
      return "FIVE-DIGIT-ADD-ON";
    } else if (s == BarcodeResult.SYMBOLOGY_KIX) {
      return "KIX";
    } else if (s == BarcodeResult.SYMBOLOGY_RM4SCC) {
      return "RM4SCC";
    } else {
      // Values not matched above fall through to this label rather than throwing, so callers get a
      // non-null string for any input.
      return "UNKNOWN";
    }
  }
}
