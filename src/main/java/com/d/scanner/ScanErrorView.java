package com.d.scanner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.belritra.recognition.RecognitionException;

/**
 * The scanner's error view: white text on black, shown in place of the overlay after an error.
 */
public class ScanErrorView extends TextView {
    public ScanErrorView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
        setPadding(32, 32, 32, 32);
    }

    public void setText(RecognitionException e) {
        setText(e.getMessage());
    }
}
