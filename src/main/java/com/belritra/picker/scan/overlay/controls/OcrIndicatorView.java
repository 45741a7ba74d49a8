package com.belritra.picker.scan.overlay.controls;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Shows "OCR" while text recognition is on ("on") and hides otherwise.
 */
public class OcrIndicatorView extends TextView {

    public OcrIndicatorView(Context context) {
        super(context);
        setText("OCR");
        setVisibility(View.GONE);
    }

    public void setState(String state) {
        setVisibility("on".equals(state) ? View.VISIBLE : View.GONE);
    }
}
