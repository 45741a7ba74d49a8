/*
 * Placeholder page for a category: it inflates a fixed layout and fills its one text view from a
 * translation key, with no data request of its own.
 */
package com.zentaro.ui.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.ui.fragments.CategoryBaseFragment;

public class WorkInProgressFragment extends CategoryBaseFragment {

	/**
	 * Kept after onCreateView returns, so the inflated view stays reachable from the fragment.
	 */
	private View fragmentView;

	public WorkInProgressFragment() {
	}

	public static CategoryBaseFragment newInstance(String title,
			String subtitle, Category category) {
		WorkInProgressFragment fragment = new WorkInProgressFragment();
		initialize(fragment, title, subtitle, category);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		fragmentView = inflater.inflate(R.layout.work_in_progress, container,
				false);

		TextView text = (TextView) fragmentView.findViewById(R.id.CurrentPosition);
		// The layout's text is replaced by the translation stored under this key.
		ResourceHelper.singleton().updateTextTranslation(text,
				"workInProgressKey");
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
