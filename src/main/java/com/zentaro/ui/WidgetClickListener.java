/*
 * Click listener bound to one Category and tagged "widget". It is always clickable, and its next
 * fragment comes from WidgetFactory, using the category's widget kind and source.
 */
package com.zentaro.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zentaro.datamodel.Category;
import com.zentaro.ui.fragments.BaseFragment;

public class WidgetClickListener extends BaseClickListener {
    private Category category;

    public WidgetClickListener(FragmentActivity activity, Category category) {
        super(activity);
        this.category = category;
        setTag("widget");
    }

    public Category getCategory() {
        return this.category;
    }

    /**
     * The category is read at click time, so one swapped in through setCategory takes effect. A
     * null category throws NullPointerException here.
     */
    public BaseFragment getNextFragment(Context context) {
        return WidgetFactory.getWidgetFragment(context, this.category.getWidgetWhich(), this.category.getWidgetFromResolve(), this.category);
    }

    public boolean isClickEnabled() {
        return true;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
