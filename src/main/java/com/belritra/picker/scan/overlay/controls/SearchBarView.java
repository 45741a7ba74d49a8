/*
 * Builds a horizontal search bar in which the text field takes all the width left by a fixed
 * "Search" button. The button and the keyboard's search, done or enter-release action all lead to
 * the single click listener passed in, always with the bar itself as the view. The listener
 * therefore reads the query through getText() and may call clear() afterwards.
 */
package com.belritra.picker.scan.overlay.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a text field and a "Search" button. The button, or the keyboard's search/enter key,
 * calls the listener, which reads the typed text with getText().
 */
@SuppressLint("ViewConstructor")
public class SearchBarView extends LinearLayout {

    private final EditText input;

    public SearchBarView(Context context, final View.OnClickListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(Color.WHITE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter arrives as both a down and an up event, and only the up event triggers, so
                // one press calls the listener once. The event is null when the action comes from
                // the soft keyboard's action button, so the action id is checked as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    listener.onClick(SearchBarView.this);
                    return true;
                }
                return false;
            }
        });
        // A width of 0 with weight 1 makes the field fill the space left once the button is
        // measured.
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button search = new Button(context);
        search.setText("Search");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(SearchBarView.this);
            }
        });
        addView(search, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    /** An android.text.InputType value. */
    public void setInputType(int type) {
        input.setInputType(type);
    }

    public void clear() {
        input.setText("");
    }
}
