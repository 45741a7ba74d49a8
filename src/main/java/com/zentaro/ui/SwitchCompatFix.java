package com.zentaro.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * A SwitchCompat whose state can be set from code without telling its listener, so a recycled row
 * is shown without the change being taken as the user's.
 */
public class SwitchCompatFix extends SwitchCompat {

	private OnCheckedChangeListener listener;

	public SwitchCompatFix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	public void setChecked(boolean checked, boolean notify) {
		if (!notify) {
			super.setOnCheckedChangeListener(null);
		}
		setChecked(checked);
		if (!notify) {
			super.setOnCheckedChangeListener(listener);
		}
	}
}
