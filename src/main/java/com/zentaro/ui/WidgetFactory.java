/*
 * Maps a widget kind string to the fragment that shows it. getWidgetFragment tests the kind
 * against fixed strings in order and returns the first match, falling back to a work-in-progress
 * fragment. Before dispatching, it records a tracking URL for most kinds. Category folders go
 * through getCategoryFolderFragment, which picks a list or a discover screen from the category's
 * own fields. The shorter overload fills the download and navigation-bar flags from the category.
 */
package com.zentaro.ui;

import android.content.Context;
import android.util.Log;

import com.zentaro.datamodel.Category;
import com.zentaro.db.CategoryProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.CategoryBaseFragment;
import com.zentaro.ui.fragments.DiscoverFragment;
import com.zentaro.ui.fragments.GenericListFragment;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.ui.fragments.ProfileSettings;
import com.zentaro.ui.fragments.SearchFormView;
import com.zentaro.ui.fragments.ServiceProviderView;
import com.zentaro.ui.widgets.EmergencyCallFragment;
import com.zentaro.ui.widgets.RSSFragment;
import com.zentaro.ui.widgets.RadioStreaming;
import com.zentaro.ui.widgets.SnowConditionsFragment;
import com.zentaro.ui.widgets.TrackingFragment;
import com.zentaro.ui.widgets.TrailMap;
import com.zentaro.ui.widgets.WeatherFragment;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.ui.widgets.WebcamFragment;
import com.zentaro.ui.widgets.WorkInProgressFragment;
import com.zentaro.utils.AppTracking;

public class WidgetFactory {
    /**
     * The choice reads the category's own widget kind, son count and children, so category must be
     * non-null.
     */
    public static BaseFragment getCategoryFolderFragment(String widgetWhich, String widgetFrom, Category category) {
        // A leaf is a category with no children whose kind is one of the two service-provider
        // spellings or whose son count is zero or less. Example: numSons 0 with no children gives
        // a list. numSons 3 with no children gives a list only for a service-provider kind, and
        // otherwise the discover screen.
        if (("serviceprovider".equals(category.getWidgetWhich()) || "service_provider".equals(category.getWidgetWhich()) || category.getNumSons() <= 0) && !category.hasChilds()) {
            // A parking leaf gets a list filled from the parkings store and sized by the
            // category's opportunity count, with the map expanded and map icon loading switched
            // on.
            if ("parking andorra".equals(category.getWidgetWhich())) {
                GenericListFragment newInstance = GenericListFragment.newInstance(category.getId(), category.getNumOpportunities(), NoSQLDatabase.DB_TYPE_PARKINGS);
                newInstance.setMapExpanded(true);
                newInstance.setMapIconLoad(true);
                newInstance.setCategory(category);
                return newInstance;
            }
            // Any other leaf gets a plain list that uses the category's folder tabs, with the map
            // hidden.
            GenericListFragment genericListFragment = new GenericListFragment();
            genericListFragment.setTabsEnabled(category.getFolderActiveTab(), category.getFolderEnabledTabs());
            genericListFragment.setCategory(category);
            genericListFragment.setMapVisible(false);
            return genericListFragment;
        }
        // A category that is not a leaf opens a discover screen keyed by its id and marked as not
        // a leaf.
        DiscoverFragment discoverFragment = new DiscoverFragment();
        discoverFragment.setCategoryID(category.getId());
        discoverFragment.setLeaf(false);
        discoverFragment.setCategory(category);
        return discoverFragment;
    }

    public static BaseFragment getWidgetFragment(Context context, String widgetWhich, String widgetFrom, Category category) {
        boolean navigationBar = false;
        // With a null category both flags stay false; otherwise both are read from the category.
        boolean isDownloadAction = category != null ? category.isDownloadAction() : false;
        if (category != null) {
            navigationBar = category.isNavigationBar();
        }
        return getWidgetFragment(context, widgetWhich, widgetFrom, category, isDownloadAction, navigationBar);
    }

    public static BaseFragment getWidgetFragment(Context context, String widgetWhich, String widgetFrom, Category category, boolean downloadAction, boolean navigationBar) {
        // Tracking runs only when the kind is not category, opportunity or service_provider and
        // both category and context are non-null. The URL is built from the category id, and the
        // serviceprovider spelling is still tracked.
        if (!("category".equals(widgetWhich) || "opportunity".equals(widgetWhich) || "service_provider".equals(widgetWhich) || category == null || context == null)) {
            AppTracking.trackByUrl(CategoryProvider.getLoadURL(context.getResources(), category.getId(), false, null, null, true));
        }
        // The checks run in order and the first match wins. Because equals is called on the
        // literal, a null kind matches nothing and reaches the fallback.
        if ("webview".equals(widgetWhich)) {
            return WebViewFragment.newInstance(widgetWhich, widgetFrom, category, null, downloadAction, navigationBar);
        }
        if ("rss".equals(widgetWhich)) {
            return RSSFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("weather".equals(widgetWhich)) {
            return WeatherFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("snow conditions".equals(widgetWhich)) {
            return SnowConditionsFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("trail map".equals(widgetWhich)) {
            return TrailMap.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("webcams".equals(widgetWhich)) {
            return WebcamFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("radio".equals(widgetWhich)) {
            return RadioStreaming.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("video".equals(widgetWhich)) {
            // Video reuses the web view fragment through the shorter newInstance overload, so the
            // download and navigation-bar flags are not passed on.
            return WebViewFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        // For service providers and opportunities, widgetFrom holds a numeric id, and a null or
        // non-numeric value makes Integer.parseInt throw NumberFormatException. The two
        // service-provider spellings differ only in the boolean passed to ServiceProviderView.
        if ("serviceprovider".equals(widgetWhich)) {
            return ServiceProviderView.newInstance(Integer.parseInt(widgetFrom), true);
        }
        if ("service_provider".equals(widgetWhich)) {
            return ServiceProviderView.newInstance(Integer.parseInt(widgetFrom), false);
        }
        if ("opportunity".equals(widgetWhich)) {
            return OpportunityView.newInstance(Integer.parseInt(widgetFrom));
        }
        // Both kinds go to the folder chooser, which decides from the category alone. A parking
        // kind gets the parking list only if the category's own kind is also parking andorra and
        // it is a leaf.
        if ("category".equals(widgetWhich) || "parking andorra".equals(widgetWhich)) {
            return getCategoryFolderFragment(widgetWhich, widgetFrom, category);
        }
        if ("inntopia".equals(widgetWhich)) {
            return SearchFormView.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("emergency".equals(widgetWhich)) {
            return EmergencyCallFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("profile".equals(widgetWhich)) {
            return ProfileSettings.newInstance(widgetWhich, widgetFrom, category);
        }
        if ("gps".equals(widgetWhich)) {
            return TrackingFragment.newInstance(widgetWhich, widgetFrom, category);
        }
        // An unknown kind is logged as a warning and shown as a work-in-progress screen instead of
        // failing.
        Log.w("WidgetFactory", "Can't find implementation for widget: " + widgetWhich);
        return WorkInProgressFragment.newInstance(widgetWhich, widgetFrom, category);
    }
}
