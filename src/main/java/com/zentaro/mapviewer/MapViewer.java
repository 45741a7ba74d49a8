package com.zentaro.mapviewer;

import android.content.Context;
import android.view.View;

import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.widgets.CustomWidget;

/**
 * A PlaceHolder implementing the CustomWidget interface. A CustomWidget can be
 * used in a PlaceHolder in order to display custom views using native Android
 * API.
 */
public class MapViewer implements CustomWidget {

	@Override
	public View getView(Context context, BaseFragment currentInstance) {
		// Each call makes a new map surface with its own render thread.
		return new MapSurface(context);
	}

}
