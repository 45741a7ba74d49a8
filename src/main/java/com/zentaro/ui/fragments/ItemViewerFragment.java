package com.zentaro.ui.fragments;

public class ItemViewerFragment extends ExploreFragment {
	
	/**
	 * Instantiates a new item viewer fragment without the sliding menu.
	 */
	public ItemViewerFragment() {
		super();
		// Set in the constructor so the flag is already false when createView and updateView read
		// it.
		this.setSlidingMenuEnabled(false);
	}
}
