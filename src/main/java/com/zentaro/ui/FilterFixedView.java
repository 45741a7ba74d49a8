/*
 * Builds a row of fixed filter buttons from a settings map and filters Item lists by the chosen
 * option. createView inflates the bar and must run before updateFilterOptions, which otherwise
 * does nothing. updateFilterOptions rebuilds the buttons, reads their colors and restores a
 * previous choice that is still offered. A button click stores the option, recolors all buttons
 * and asks the list fragment to refresh.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.datamodel.Item;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.ui.fragments.GenericListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterFixedView {
	private ViewGroup filterOptionsViewHeader, viewOptions;
	Map<String, Object> settings;
	String selectedOption = null;
	/**
	 * -1 marks the density as not yet read; initScale replaces it once.
	 */
	float density = -1;
	Integer selectedBgColor, selectedTextColor;
	Integer itemBgColor, itemTextColor;
	Integer barBgColor, barBgColorAlt;
	private GenericListFragment genericListFragment;
	/**
	 * Button order matches the option list, which the selection restore in updateFilterOptions
	 * relies on.
	 */
	ArrayList<TextView> optionViews;

	private void addFilterOption(Context context, ViewGroup filterOptionsView,
			final String option) {
		TextView optionView = new TextView(context);
		optionView.setText(option);
		optionView.setTextSize(20);

		final int horPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.filter_hor_padding);
		final int verPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.filter_ver_padding);
		optionView.setPadding(horPadding, verPadding, horPadding, verPadding);
		// A 5 dp margin is rounded to pixels: density 2.0 gives 10 px and 1.5 gives (int)8.0 = 8
		// px.
		int margin = (int) (5 * density + 0.5f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 16f);
		params.setMargins(margin, 0, margin, 0);
		optionView.setLayoutParams(params);
		optionView.setGravity(Gravity.CENTER_HORIZONTAL);
		optionView.setClickable(true);
		optionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// The clicked button gets the selected colors and every other button the item
				// colors, then the fragment is refreshed.
				selectedOption = option;
				for (TextView optionButton : optionViews) {
					if (clicked == optionButton) {
						optionButton.setBackgroundColor(selectedBgColor);
						optionButton.setTextColor(selectedTextColor);
					} else {
						optionButton.setBackgroundColor(itemBgColor);
						optionButton.setTextColor(itemTextColor);
					}
				}
				genericListFragment.updateView();
			}
		});
		
		if (optionViews == null) {
			optionViews = new ArrayList<TextView>();
		}
		optionViews.add(optionView);
		
		filterOptionsView.addView(optionView);
	}

	private void initScale(Context context) {
		if (this.density == -1) {
			this.density = context.getResources().getDisplayMetrics().density;
		}
	}

	private void removeFilterOptions(Context context, ViewGroup filterOptionsView) {
		filterOptionsView.removeAllViews();
	}

	/**
	 * The fragment is stored so button clicks can refresh it, and the options container found here
	 * is what updateFilterOptions fills.
	 */
	public View createView(Activity activity, GenericListFragment listFragment) {
		initScale(activity);

		this.genericListFragment = listFragment;
		
		this.filterOptionsViewHeader = (ViewGroup) View.inflate(activity,
				R.layout.filter_fixed_selector, null);
		
		this.viewOptions = (ViewGroup) this.filterOptionsViewHeader.findViewById(R.id.llOptions);
		
		return this.filterOptionsViewHeader;
	}

	public List<? extends Item> filterElements(List<? extends Item> elements) {
		List<? extends Item> result = elements;
		// With no selection, the input list itself is returned; otherwise a new list holds only
		// elements whose hasFilterValue matches.
		if (this.selectedOption != null) {
			List<Item> filtered = new ArrayList<Item>();
			for (Item element : elements) {
				if (element.hasFilterValue(this.selectedOption)) {
					filtered.add(element);
				}
			}
			result = filtered;
		}
		return result;
	}

	public void updateFilterOptions(Activity activity,
			Map<String, Object> settings) {
		this.settings = settings;

		// Each update clears old buttons and the selection first, so a settings map without
		// "fixed" leaves an empty bar and no filtering.
		if (this.viewOptions != null) {
			removeFilterOptions(activity, this.viewOptions);
			this.optionViews = null;
			String previousOption = this.selectedOption;
			this.selectedOption = null;
			if (settings != null && "fixed".equals((String) settings.get("filter"))) {
				ArrayList<String> optionList = (ArrayList<String>) settings
						.get("options");

				for (String option : optionList) {
					addFilterOption(activity, this.viewOptions, option);
				}
				
				// Colors come from a nested "settings" map; a missing key uses the default given
				// here.
				Map<String, String> jsonSettings = (Map<String, String>) settings.get("settings");
				
				selectedBgColor = ResourceHelper.parseColor(jsonSettings.get("selected_bg_color"), Color.BLACK);
				selectedTextColor = ResourceHelper.parseColor(jsonSettings.get("selected_text_color"), Color.WHITE);
				itemBgColor = ResourceHelper.parseColor(jsonSettings.get("item_bg_color"), Color.WHITE);
				itemTextColor = ResourceHelper.parseColor(jsonSettings.get("item_text_color"), Color.BLACK);
				
				barBgColor = ResourceHelper.parseColor(jsonSettings.get("bar_bg_color"), Color.WHITE);
				barBgColorAlt = ResourceHelper.parseColor(jsonSettings.get("bar_bg_color"), Color.WHITE);
				this.viewOptions.setBackgroundColor(barBgColor);
				// A selection that the new options still offer stays, shown on its button.
				for (int i = 0; optionViews != null && i < optionViews.size(); i++) {
					if (optionList.get(i).equals(previousOption)) {
						optionViews.get(i).performClick();
					}
				}
			}
		}

	}
}
