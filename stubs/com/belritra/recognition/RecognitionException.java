// Stand-in for the native recognition library's error type (unchecked: RecognitionThread calls process both inside and outside a catch).
package com.belritra.recognition;

public class RecognitionException extends RuntimeException {
    public RecognitionException(String message) {
        super(message);
    }
}
