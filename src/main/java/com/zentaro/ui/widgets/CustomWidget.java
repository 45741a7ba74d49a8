/*
 * Contract for a widget that builds its view for a host fragment.
 */
package com.zentaro.ui.widgets;

import android.content.Context;
import android.view.View;

import com.zentaro.ui.fragments.BaseFragment;

public interface CustomWidget {
	

	View getView(Context context, BaseFragment fragment);
}
