package com.zentaro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LayoutedFrameLayout extends FrameLayout {

	private OnLayoutListener mOnLayoutListener;
	
	public LayoutedFrameLayout(Context context) {
		super(context);
	}

	public LayoutedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    protected void onLayout (boolean changed, int left, int top, int right,
            int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// Called after super.onLayout, so children are already placed. This fires on every layout
		// pass, even when changed is false.
		if(mOnLayoutListener!= null) {
			mOnLayoutListener.onLayouted(this); //Notify the listener that layout was done for this element
		}
	}

	/**
	 * Only one listener is kept. A new one replaces the old, and null stops notifications.
	 */
	public void setOnLayoutListener(OnLayoutListener listener) {
		mOnLayoutListener = listener;
	}

	public interface OnLayoutListener {
		/**
	     * Notify that layout is finished.
	     * @param v just finished view.
	     */
	    void onLayouted(FrameLayout v);
	}
	
}
