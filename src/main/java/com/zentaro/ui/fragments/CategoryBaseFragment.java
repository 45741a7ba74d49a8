/*
 * Keeps a widget type, a URL parameter string and a Category for a fragment. These are set through
 * newInstance or initialize and are kept across recreation by writing them to the saved state
 * bundle and reading them back in onCreate. buildUrlParam adds user and language placeholders to
 * the parameter when the category asks for them, and getTitle uses the category's name unless the
 * category is the root.
 */
package com.zentaro.ui.fragments;

import android.os.Bundle;

import com.zentaro.datamodel.Category;
import com.zentaro.net.URLEngine;

import java.util.Hashtable;

public class CategoryBaseFragment extends BaseFragment {
	private String widgetType;
	private String param;
	private Category category;

	public static CategoryBaseFragment newInstance(String widgetType, String param, Category category) {

		CategoryBaseFragment fragment = new CategoryBaseFragment();
		initialize(fragment, widgetType, param, category);
		return fragment;
	}

	/**
	 * Takes a CategoryBaseFragment rather than creating one, so an already built instance,
	 * including a subclass, can be filled the same way.
	 */
	public static void initialize(CategoryBaseFragment fragment, String widgetType, String param, Category category) {

		fragment.setParam(param);
		fragment.setWidgetType(widgetType);
		fragment.setCategory(category);
	}

	public String buildUrlParam() {
		String urlParamReplaced = param;
		if (category != null && category.isNeedParams()) {
			Hashtable<String, String> dictionary = new Hashtable<String, String>();
			// For example, a param of "a=1" becomes
			// "a=1&user_id=${userID}&language_id=${languageID}" before parseURL; the dictionary
			// passed in is empty.
			urlParamReplaced = URLEngine.parseURL(param + "&user_id=${userID}&language_id=${languageID}", dictionary);
		}
		return urlParamReplaced;
	}

	public Category getCategory() {
		return category;
	}

	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		// With no category, or with the root category, the title falls back to BaseFragment's
		// title.
		return this.getCategory() != null && !getCategory().isRootCategory() ? getCategory().getName() : super.getTitle();
	}

	public String getWidgetType() {
		return widgetType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The rebuilt Category holds only the four fields saved in onSaveInstanceState;
			// anything else, such as the needs-params or root flags, keeps whatever new Category()
			// gives it.
			category = new Category();
			category.setId(savedInstanceState.getString("categoryID"));
			category.setFolderViewType(savedInstanceState.getString("categoryFolderViewType"));
			category.setName(savedInstanceState.getString("categoryName"));
			category.setParentID(savedInstanceState.getString("categoryParentID"));
			param = savedInstanceState.getString("param");
			widgetType = savedInstanceState.getString("widgetType");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate. With no category none are written, so
		// onCreate builds a Category with null fields.
		if (category != null) {
			outState.putString("categoryID", category.getId());
			outState.putString("categoryFolderViewType", category.getFolderViewType());
			outState.putString("categoryName", category.getName());
			outState.putString("categoryParentID", category.getParentID());
		}
		outState.putString("param", param);
		outState.putString("widgetType", widgetType);
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

}
