/*
 * A TextView that notifies one optional listener after every layout pass, so callers can read
 * layout-dependent values such as the line count once the text has been placed.
 */
package com.zentaro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LayoutedTextView extends TextView {
    private OnLayoutListener mOnLayoutListener;

    public LayoutedTextView(Context context) {
        super(context);
    }

    public LayoutedTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public LayoutedTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs first, so the listener sees the finished layout; with a null listener the callback
        // is skipped.
        super.onLayout(changed, left, top, right, bottom);
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onLayouted(this);
        }
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.mOnLayoutListener = onLayoutListener;
    }

    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }

}
