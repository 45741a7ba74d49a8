/*
 * Plain ImageView subclass with no added behaviour; its three constructors let it be created in
 * code or inflated from XML layouts.
 */
package com.zentaro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTrack1 extends ImageView {

	public ImageViewTrack1(Context context) {
		super(context);
	}

	public ImageViewTrack1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewTrack1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
