/*
 * Shows a category screen: a grid of child categories under an auto-sliding banner pager, with a
 * search button floating above them. Loading goes through GenericEntityProvider, which calls back
 * loaded() with an EntityMap. That callback parses the category, refreshes the grid adapter on the
 * UI thread and then calls updateView. updateView sets the text style, the banners and the
 * spacing. The banner auto-slide runs on a Handler: updateBannerSliding posts animateBanner, and
 * each page scroll state change posts it again. categoryID and isLeaf survive recreation through
 * the saved instance Bundle.
 */
package com.zentaro.ui.fragments;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.felipecsl.asymmetricgridview.library.Utils;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Gallery;
import com.zentaro.datamodel.GalleryItem;
import com.zentaro.db.CategoryProvider;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.ModelSync;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.CategoryAdapter;
import com.zentaro.ui.CategoryItem;
import com.zentaro.ui.HeaderViewClickListener;
import com.zentaro.ui.HeaderViewPagerAdapter;
import com.zentaro.ui.VerticalScrollViewListener;
import com.zentaro.utils.LanguageUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.acra.ACRA;

public class DiscoverFragment extends CategoryBaseFragment implements EntityListener, VerticalScrollViewListener {

    //*********************************************************************************************
    //*** Static Constants
    //*********************************************************************************************

    public static final String TAG = "DiscoverFragment";

    /**
     * Column count used to divide the usable screen width when the grid column width is set in
     * setInsets.
     */
    public static final int NUM_COLUMNS = 3;

    /**
     * Key shared by the URL template properties and the saved-state Bundle.
     */
    private static final String PROP_CATEGORY_ID = "categoryID";
    private static final String PROP_IS_LEAF = "isLeaf";

    //*********************************************************************************************
    //*** Properties
    //*********************************************************************************************

    private String categoryID = null;
    private boolean isLeaf;
    private View mainView;
    private View fragmentView;
    private View headerView;
    private ViewPager viewPager;
    private Handler viewPagerHandler = null;
    private HeaderViewPagerAdapter headerViewPageAdapter = null;
    private HeaderViewClickListener headerViewClickListener = null;
    private CategoryAdapter catAdapter;
    private AsymmetricGridView grid;

    /**
     * Fallback slide interval in milliseconds, used when the category gives no banner timer.
     */
    private static final int BANNER_ANIMATION_DELAY = 5000;

    public DiscoverFragment() {
        super();
        // Defaults to the root id "0"; a later setCategoryID call replaces it before onCreate
        // decides when to load.
        setCategoryID("0"); //Root
    }

    //*********************************************************************************************
    //*** Services
    //*********************************************************************************************

    @Override
    public void syncImpl() {
        ModelSync.sync(getActivity(), getCategory());
    }


    //*********************************************************************************************
    //*** Business
    //*********************************************************************************************

    public static String getLoadURL(Resources res, String catID) {
        // Builds the category URL by filling the CategoryGet template through URLEngine; a null
        // catID leaves the categoryID property out entirely.
        Hashtable<String, String> properties = new Hashtable<>();
        if (catID != null) {
            properties.put(PROP_CATEGORY_ID, catID);
        }
        return URLEngine.parseURL(res.getString(R.string.CategoryGet), properties);
    }

    @Override
    public void loadDataImpl(boolean evenIfLoaded) {
        // evenIfLoaded is passed through to the provider, and this fragment is the listener, so
        // the result arrives in loaded() or loadedFail().
        GenericEntityProvider.getEntity(getActivity(), NoSQLDatabase.DB_TYPE_CATEGORY, categoryID,
                CategoryProvider.getLoadURL(getActivity().getResources(), categoryID), this, evenIfLoaded);
    }

    @Override
    public void loaded(EntityMap map) {
        // Parsing happens on the calling thread, and only the adapter and view work is posted to
        // the UI thread; a parse failure is logged and the view is left as it was.
        super.loaded(map);
        try {
            setCategory(Category.parseChild(map));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (catAdapter != null) {
                        List<CategoryItem> newItems = CategoryAdapter.asCategoryItem(getCategory().getChilds());
                        // Items are reused in place only when the count matches and every position
                        // keeps the same column span. For example, current spans 1,2,1 and new
                        // spans 1,2,1 update each item's category and just notify the adapter. New
                        // spans 1,1,1 stop the loop at index 1, and the whole list is replaced
                        // through setItems instead.
                        boolean optimizePopulation = false;
                        if (newItems != null && catAdapter.getItemCount() == newItems.size()) {
                            optimizePopulation = true;
                            for (int i = 0; optimizePopulation && i < newItems.size(); i++) {
                                CategoryItem newItem = newItems.get(i);
                                CategoryItem curItem = (CategoryItem) catAdapter.getItem(i);
                                if (newItem.getColumnSpan() != curItem.getColumnSpan()) {
                                    optimizePopulation = false;
                                } else {
                                    // Items checked before a later mismatch have already taken the
                                    // new category, but setItems then replaces the whole list
                                    // anyway.
                                    curItem.setCategory(newItem.getCategory());
                                }
                            }
                        }
                        if (optimizePopulation) {
                            catAdapter.notifyDataSetChanged();
                        } else {
                            catAdapter.setItems(newItems);
                        }
                    }

                    // Runs even when catAdapter is still null, because updateView has its own
                    // readiness guard.
                    DiscoverFragment.this.updateView();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "loaded", e);
        }
    }

    @Override
    public void loadedFail(String message) {
        super.loadedFail(message);
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * On success, hides the ProgressBar carried as the request attachment. The instanceof test
     * also rules out a null attachment. Failures are only logged.
     */
    private ConnectionListener imageListener = new ConnectionListener() {
        @Override
        public void connectionFailed(ConnectionResponse response) {
            Log.e(TAG, "ImageListener.lconnectionFailed: " + response.getTextData());
        }

        @Override
        public void connectionSucceeded(ConnectionResponse response) {
            ConnectionRequest request = response.getRequest();
            if (request.getAttachment() != null && request.getAttachment() instanceof ProgressBar) {
                ProgressBar pgb = (ProgressBar) request.getAttachment();
                pgb.setVisibility(View.GONE);
            }
        }

    };

    //*********************************************************************************************
    //*** Runnables & Threads
    //*********************************************************************************************

    private Runnable animateBanner = new Runnable() {
        @Override
        public void run() {
            // Index wraps modulo the banner count: with 3 banners, current item 2 gives (2+1)%3 =
            // 0. The smooth scroll fires onPageScrollStateChanged, whose handler calls
            // updateBannerSliding again, which keeps the slideshow cycling.
            if (viewPager != null && viewPagerHandler != null &&
                    viewPager.getAdapter().getCount() > 0) {
                int index = (viewPager.getCurrentItem() + 1) % headerViewPageAdapter.getCount();
                if (index < viewPager.getAdapter().getCount()) {
                    viewPager.setCurrentItem(index, true);
                }
            }
        }
    };


    //*********************************************************************************************
    //*** Events
    //*********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key carries the current time, so each creation adds a separate crash-report entry.
        // The value is the category object's id if one is set, otherwise the raw categoryID.
        ACRA.getErrorReporter().putCustomData("CatView: " + System.currentTimeMillis(), getCategory() != null ? "obj: " + getCategory().getId() : "Id: " + categoryID);

        // A restored state overrides whatever setCategoryID and setLeaf set before recreation.
        if (savedInstanceState != null) {
            categoryID = savedInstanceState.getString(PROP_CATEGORY_ID);
            isLeaf = savedInstanceState.getBoolean(PROP_IS_LEAF);
        }

        // Created here rather than in onCreateView so the pager adapter and its gallery outlive
        // view recreation; getChildFragmentManager scopes its pages to this fragment.
        headerViewPageAdapter = new HeaderViewPagerAdapter(getChildFragmentManager(), null);
        if (getCategory() != null) {
            headerViewPageAdapter.setGallery(getCategory().getGallery());
        }
        headerViewClickListener = new HeaderViewClickListener(getActivity());
        viewPagerHandler = new Handler();

        //Avoid double loading
        if (!"0".equals(categoryID)) {
            loadData(false);
        }

    }

    @Override
    public void onVerticalScrollCancelled() {
        // Restarts the slide countdown when a vertical scroll is cancelled.
        updateBannerSliding();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fragmentView = inflater.inflate(R.layout.discover, container, false);

        // Inflated with no parent because the grid adopts it as a list header below.
        headerView = inflater.inflate(R.layout.discover_header, null);


        FloatingActionButton button = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
        button.setBackgroundTintList(ColorStateList.valueOf(
                ResourceHelper.singleton().getColorResource("offline_floatingAction_bg_color")));
        // A transparent ripple leaves only the tinted background and the search icon visible on
        // press.
        button.setRippleColor(Color.TRANSPARENT);

        Drawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_search)
                .color(ResourceHelper.singleton().getColorResource("offline_floatingAction_fg_color"))
                .actionBarSize();
        button.setImageDrawable(iconDrawable);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onSearchRequested();
            }
        });

        grid = (AsymmetricGridView) fragmentView.findViewById(R.id.agGrid);
        grid.setDividerHeight(0);

        mainView = fragmentView.findViewById(R.id.main_content_area1);

        // With no category or no children yet, the adapter starts from an empty list and is filled
        // later by loaded().
        List<CategoryItem> items = null;
        if (getCategory() == null || getCategory().getChilds() == null) {
            items = CategoryAdapter.asCategoryItem(new ArrayList<Category>());
        }  else {
            items = CategoryAdapter.asCategoryItem(getCategory().getChilds());
        }

        catAdapter = new CategoryAdapter(getActivity(), grid, items);
        catAdapter.setFragmentActivity(getActivity());

        // When a category is already held, as after view recreation, spacing is applied at once
        // instead of waiting for updateView.
        if (getCategory() != null) {
            setInsets(getCategory());
        }

        grid.addHeaderView(headerView);

        grid.setAdapter(catAdapter);

        LinearLayout padding = (LinearLayout)inflater.inflate(R.layout.padding, null);
        // The padding view is added as a non-selectable footer with no data object, so taps on it
        // do nothing.
        grid.addFooterView(padding, null, false);



        // Banner height scales with screen width: a 1080 px wide screen gives round(0.41875 ×
        // 1080) = round(452.25) = 452 px.
        int heightDimen = Math.round(0.41875f * getZentaro().getScreenWidth());
        viewPager = (ViewPager) headerView.findViewById(R.id.viewPager);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, heightDimen);
        viewPager.setLayoutParams(params);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any scroll state change, from the user or from animateBanner, re-arms the timer,
                // so the delay is counted from the latest movement.
                updateBannerSliding();
            }
        });
        viewPager.setAdapter(headerViewPageAdapter);
        headerViewClickListener.setViewPager(viewPager);

        return fragmentView;
    }

    private void setInsets(Category category) {
        // Does nothing before onCreateView has built the adapter and grid.
        if (category == null || catAdapter == null || grid == null) {
            return;
        }

        Integer color = category.getInsetsColor();
        // Without an insets color, the background, spacing and column width stay untouched, but
        // the banner margin below is still applied.
        if (mainView != null && color != null) {
            mainView.setBackgroundColor(color);
            int spacing = Utils.dpToPx(getActivity(), getCategory().getInterItemSpacing());
            int lineSpacing = Utils.dpToPx(getActivity(), getCategory().getLineSpacing());

            catAdapter.setInsets(color, lineSpacing, spacing);
            grid.setRequestedHorizontalSpacing(spacing);

            // Column width is the screen width minus both side spacings, split across the columns
            // by integer division: width 1080 and spacing 10 give (1080 - 20) / 3 = 353 px.
            grid.setRequestedColumnWidth(Math.round(
                    (float)getZentaro().getScreenWidth() - (spacing * 2)) / DiscoverFragment.NUM_COLUMNS );

            fragmentView.setPadding(0, 0, 0, lineSpacing);

        }

        // Puts one line spacing between the banner and the first grid row, converted from dp the
        // same way as the grid spacing.
        View viewPagerWrapper = headerView.findViewById(R.id.viewPagerWrapper);
        if (viewPagerWrapper.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    viewPagerWrapper.getLayoutParams();
            layoutParams.setMargins(0, 0, 0,
                    Utils.dpToPx(getActivity(), getCategory().getLineSpacing()));
            viewPagerWrapper.requestLayout();
        }
    }

    private void updateBannerSliding() {
        //Disable auto-slide if contains 1 or no banner to show
       if (headerViewPageAdapter.getCount() > 1) {
            // Removing the pending post first keeps at most one animateBanner queued, however
            // often this is called.
            viewPagerHandler.removeCallbacks(animateBanner);
            // The banner timer is in seconds: a value of 4 gives 4000 ms; no category or no timer
            // falls back to 5000 ms.
            int time = getCategory() != null && getCategory().getBannerTimer() != null
                    ? getCategory().getBannerTimer() * 1000 : BANNER_ANIMATION_DELAY;
            viewPagerHandler.postDelayed(animateBanner, time);
        }
    }

    private void updateBanners(Category category) {
        //try to extract gallery items.
        final Gallery g;
        Gallery tempGallery = null;
        // Order of preference: the category gallery when galleries are enabled, then a one-item
        // gallery from the category image, where the literal text "null" counts as absent. Next
        // comes the destination's banners for the root category, and last a one-item gallery
        // parsed from "banner".
        if (category != null) {
            //gallery banner is available:
            if (Zentaro.CATEGORY_GALLERY_ENABLED) {
                tempGallery = category.getGallery();
            }
            //gallery banner not available: try with the category image.
            if (tempGallery == null || tempGallery.getItemCount() == 0) {
                String image = category.getImage();
                if (image != null && !image.equals("null")) {
                    try {
                        tempGallery = new Gallery();
                        tempGallery.addItem(GalleryItem.parse(image));
                    } catch (UnsupportedEncodingException uee) {
                        Log.e(TAG, "Banner Image whithout gallery", uee);
                    }
                }
            }
        } else {
            tempGallery = null;
        }

        if (tempGallery == null || tempGallery.getItemCount() == 0) {
            if (category.isRootCategory()) {
                tempGallery = SpSession.singleton().getDestination(getActivity()).getGalleryBanners();
            } else {
                tempGallery = new Gallery();
                try {
                    tempGallery.addItem(GalleryItem.parse("banner"));
                } catch (UnsupportedEncodingException uee) {
                    Log.e(TAG, "Banner Image whithout gallery", uee);
                }
            }
        }

        g = tempGallery;
        // The adapter, click listener and slide timer are updated on the UI thread, and only when
        // a non-empty gallery was found; otherwise the previous banners stay.
        if (g != null && g.getItemCount() > 0 ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        headerViewPageAdapter.setGallery(g);
                        headerViewPageAdapter.notifyDataSetChanged();
                        headerViewClickListener.setGallery(g);
                        // Called after the new gallery is set so the count check in
                        // updateBannerSliding sees the new number of banners.
                        updateBannerSliding();
                    } catch (Exception e) {
                        Log.e(TAG, "updateBanner.", e);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate, so a recreated fragment keeps its category and
        // leaf flag.
        outState.putString(PROP_CATEGORY_ID, categoryID);
        outState.putBoolean(PROP_IS_LEAF, isLeaf);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewPagerHandler != null) {
            // Stops the pending slide so the handler does not move the pager while the fragment is
            // paused.
            viewPagerHandler.removeCallbacks(animateBanner);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Avoid double loading
        if ("0".equals(categoryID)) {
            // The root is reloaded on every resume, without forcing, while other categories load
            // once in onCreate.
            loadData(false);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters from language updates when the fragment leaves its activity.
        LanguageUtils.removeListener(this);
    }

    @Override
    public void updateLanguage() {
        super.updateLanguage();
        // Passes true so the provider loads again even though the category is already held,
        // picking up text in the new language.
        loadData(true);
    }

    @Override
    public void updateView() {
        // Returns until the view exists and a category is loaded; loaded() calls this again when
        // data arrives.
        if (!isViewReady() || getCategory() == null) {
            return;
        }

        // Root and sub-categories read separate resource flags. When the flag is off, text is
        // hidden; when it is on, only the color key is set.
        if (getCategory().isRootCategory()) {
            if (ResourceHelper.singleton().optBooleanResource("categoryTextOn")) {
                catAdapter.setTextColorKey("categoryTextColor");
            } else {
                catAdapter.setTextVisible(false);
            }
        } else {
            if (ResourceHelper.singleton().optBooleanResource("subcategoryTextOn")) {
                catAdapter.setTextColorKey("subcategoryTextColor");
            } else {
                catAdapter.setTextVisible(false);
            }
        }

        // Banners are refreshed before the spacing so the header holds its gallery when its margin
        // is set.
        updateBanners(getCategory());

        setInsets(getCategory());

    }
}
