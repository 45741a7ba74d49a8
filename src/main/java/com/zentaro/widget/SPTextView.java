/*
 * A TextView that remembers a translation key. When updateTextTranslation is called, it replaces
 * its text with the localized string for that key from ResourceHelper.
 */
package com.zentaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentaro.main.ResourceHelper;

public class SPTextView extends TextView {
	String	textKey;
	
	public SPTextView(Context context) {
		super(context);
		textKey = null;
	}

	public SPTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textKey = null;
	}

	public SPTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textKey = null;
	}

	public String getTextKey() {
		return textKey;
	}

	public void setTextKey(String textKey) {
		this.textKey = textKey;
	}
	
	/**
	 * Does nothing when no key is set or the lookup returns null, so the current text stays in
	 * place.
	 */
	public void updateTextTranslation(){
		if(textKey!=null){
			String text = ResourceHelper.singleton().optI18nString(textKey);
			if(text!=null){
				setText(text);
			}
		}
	}
}
