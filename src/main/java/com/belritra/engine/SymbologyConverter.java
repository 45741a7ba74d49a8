/*
 * Translates a capture option from the public PickerOptions API into the integer symbology code
 * used by BarcodeResult and BarcodeNames. It is a single static switch with no state.
 */
package com.belritra.engine;

import com.capture.sdk.api.PickerOptions;
import com.belritra.recognition.BarcodeResult;

public class SymbologyConverter {
  /**
   * Each listed option maps to exactly one code. Options without a case fall out of the switch and
   * return SYMBOLOGY_UNKNOWN rather than throwing. A null option throws NullPointerException,
   * because switching on a null enum does.
   */
  public static int toSymbologyCode(PickerOptions.CaptureOptions option) {
    switch (option) {

      case UPC12:
        return BarcodeResult.SYMBOLOGY_UPC12;
      case UPCE:
        return BarcodeResult.SYMBOLOGY_UPCE;
      case EAN8:
        return BarcodeResult.SYMBOLOGY_EAN8;
      case EAN13:
        return BarcodeResult.SYMBOLOGY_EAN13;

      case QR:
        return BarcodeResult.SYMBOLOGY_QR;
      case DATAMATRIX:
        return BarcodeResult.SYMBOLOGY_DATAMATRIX;
      case AZTEC:
        return BarcodeResult.SYMBOLOGY_AZTEC;
      case MAXICODE:
        return BarcodeResult.SYMBOLOGY_MAXICODE;

      case ITF:
        return BarcodeResult.SYMBOLOGY_ITF;
      case CODE25:
        return BarcodeResult.SYMBOLOGY_CODE25;
      case CODE93:
        return BarcodeResult.SYMBOLOGY_CODE93;
      case CODABAR:
        return BarcodeResult.SYMBOLOGY_CODABAR;
      case PDF417:
        return BarcodeResult.SYMBOLOGY_PDF417;
      case MSI_PLESSEY:
        return BarcodeResult.SYMBOLOGY_MSI_PLESSEY;
      case MICRO_PDF417:
        return BarcodeResult.SYMBOLOGY_MICROPDF417;
      case CODE11:
        return BarcodeResult.SYMBOLOGY_CODE11;
      case CODE128:
        return BarcodeResult.SYMBOLOGY_CODE128;
      case CODE39:
        return BarcodeResult.SYMBOLOGY_CODE39;
      case KIX:
        return BarcodeResult.SYMBOLOGY_KIX;
      case RM4SCC:
        return BarcodeResult.SYMBOLOGY_RM4SCC;

      case GS1_DATABAR_EXPANDED:
        return BarcodeResult.SYMBOLOGY_GS1_DATABAR_EXPANDED;
      case GS1_DATABAR:
        return BarcodeResult.SYMBOLOGY_GS1_DATABAR;
      case GS1_DATABAR_LIMITED:
        return BarcodeResult.SYMBOLOGY_GS1_DATABAR_LIMITED;

      case TWO_DIGIT_ADD_ON:
        return BarcodeResult.SYMBOLOGY_TWO_DIGIT_ADD_ON;
      case FIVE_DIGIT_ADD_ON:
        return BarcodeResult.SYMBOLOGY_FIVE_DIGIT_ADD_ON;
    }
    // Reached for any option without a case above, so an enum value with no case added here comes
    // back as unknown.
    return BarcodeResult.SYMBOLOGY_UNKNOWN;
  }
}
