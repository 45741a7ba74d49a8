/*
 * TextView that draws its text in the font from the asset fontawesome-webfont.ttf. The font is
 * loaded once and shared by all instances through a static cache.
 */
package com.zentaro.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewAwesome extends TextView {

	private static final String NAME = "FONTAWESOME";
	/**
	 * Shared by all instances. Only the NAME key is ever stored, so the capacity of 12 is never
	 * reached.
	 */
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(
			12);

	public TextViewAwesome(Context context) {
		super(context);
		init();
	}

	public TextViewAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		Typeface typeface = sTypefaceCache.get(NAME);
		// The font is read from assets only on a cache miss, which happens for the first view that
		// is created.
		if (typeface == null) {

			typeface = Typeface.createFromAsset(getContext().getAssets(),
					"fontawesome-webfont.ttf");

			// Cache the loaded Typeface
			sTypefaceCache.put(NAME, typeface);
		}

		setTypeface(typeface);

	}
}
