package com.d.scanner;

import com.barcode.sdk.api.OverlayView;

/**
 * The scanner widget: its overlay, start scanning (b) and stop scanning (c).
 */
public interface a_2 {
    OverlayView getOverlayView();

    void b();

    void c();
}
