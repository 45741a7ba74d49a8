/*
 * Shows a list of items under a header that holds an optional map and a fixed filter bar. The list
 * can hold opportunities, service providers, parkings, favourites, notifications, coupons or
 * search results. loadDataImpl either sends a search request through doSearch or calls loadItems,
 * which builds a web-service URL and hands it to GenericEntityProvider; the result comes back
 * through loaded. Both paths store the parsed list in items, parse filters into filtersGroup,
 * refresh through updateView and, while the map is shown, place one marker per item. updateView
 * rebuilds the adapter, tab styling, map height and the filter and order rows, but only once
 * isViewReady reports the views exist. The active tab, tab mode, category id and type are saved in
 * onSaveInstanceState and restored in onCreate.
 */
package com.zentaro.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.FiltersGroup;
import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.db.DocumentWrapperListener;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.AttributedFieldUtils;
import com.zentaro.ui.FilterFixedView;
import com.zentaro.ui.ItemAdapter;
import com.zentaro.ui.ItemClickListener;
import com.zentaro.ui.MapWithIconsLoader;
import com.zentaro.ui.PopupAdapter;
import com.zentaro.ui.SingleScrollListView;
import com.zentaro.ui.Util;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.POIList;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONException;

/**
 * Implements EntityListener so that loadDataImpl can pass itself to loadItems;
 * GenericEntityProvider then delivers the response through loaded.
 */
public class GenericListFragment extends CategoryBaseFragment implements EntityListener {

    /**
     * Values for activeTab: opportunities or service providers. loadItems uses the tab to pick the
     * URL and the entity type.
     */
    public static final int TAB_OPPORTUNITIES = 0;

    public static final int TAB_SERVICES_PROVIDERS = 1;

    /**
     * Values for tabsEnabled. Only ALL_ENABLED shows the tab bar and wires the tab click
     * listeners; the other two only decide which tab is drawn as enabled.
     */
    public static final int ALL_ENABLED = 0;

    public static final int OPPORTUNITIES_ENABLED = 1;

    public static final int SERVICES_ENABLED = 2;

    private ListView lvElements;

    /**
     * Static, so every instance shares it. Each constructor overwrites it, and loadDataImpl sends
     * it as the x and y request parameters.
     */
    public static int image_width = 0;

    public static int image_height = 0;

    private int activeTab = TAB_OPPORTUNITIES;

    private int tabsEnabled = OPPORTUNITIES_ENABLED;

    /**
     * Passed to every parser. In loadItems it also switches the non-fixed types to the search URL,
     * with searchProps merged in.
     */
    public boolean searchForm = false;

    public boolean doSearch = false;

    public Hashtable<String, String> searchProps = new Hashtable<String, String>();

    /**
     * createView starts a load only while this is true. The newInstance that takes a ready list
     * clears it, so the given items are shown without a fetch.
     */
    private boolean loadData = true;

    PopupAdapter popupAdapter;

    private GoogleMap mMap;

    private MapWithIconsLoader mapLoader;

    /**
     * When false, createView builds no map header, which leaves mapView and tvMapArrow null. Every
     * map call checks this flag or mapView first.
     */
    private boolean mapVisible = true;

    /**
     * Chooses the map height in updateMapView and the header scroll mode of the list. Map clicks
     * and the arrow flip it.
     */
    private boolean mapExpanded = false;

    private boolean mapIconLoad = false;

    private TextView tabOpportunities;

    private TextView tabServiceProviders;

    private ProgressDialog progressDialog;

    /**
     * The last loaded or given list. It feeds buildItemsScreen (after the fixed filter),
     * populatePoints and the empty check in updateMapView.
     */
    private List<Item> items;

    private ItemAdapter itemAdapter;

    private Button mapButton;

    private View tabBar;

    /**
     * Read inside the asynchronous map-ready callbacks, so those callbacks use whatever list was
     * built most recently.
     */
    private POIList poiList = null;

    private LayoutInflater inflater;

    /**
     * Used only when getCategory() returns null; a category object's id takes priority in
     * loadDataImpl.
     */
    private String categoryID;

    private TextView tvFiltersDescription;

    private TextView tvOrderDescription;

    private View vFilterFlexible;

    private View vOrder;

    /**
     * Replaced by updateFilters on every response. It is appended to the request URL and drives
     * the filter and order rows and their dialogs.
     */
    private FiltersGroup filtersGroup;

    private FilterFixedView ffvFilterFixed;

    private View fragmentView;

    private int type;

    /**
     * A non-null value sends loadDataImpl to doSearch instead of loadItems, and hides the search
     * button.
     */
    private String search;

    /**
     * Kept so that a new search can invalidate the request still in flight.
     */
    private ConnectionRequest currentSearchRequest = null;

    private TextView tvMapArrow;

    private MapView mapView;

    public GenericListFragment() {
        this.setCategoryID(null);
        this.setLeftButtonType(0);

        // Requires Zentaro.screenWidth to be set before the fragment is built. For example, a 1080
        // px wide screen gives image_width 540, and image_height is 540 / IMAGE_SCALE, rounded.
        GenericListFragment.image_width = Zentaro.screenWidth / 2;
        GenericListFragment.image_height = (int) Math
                .round(GenericListFragment.image_width / Zentaro.IMAGE_SCALE);
    }

    /**
     * Static, so it needs only an Activity and a listener. It builds the query parameters, picks
     * the URL by type, tab and searchForm, and asks GenericEntityProvider for the entity; the
     * listener's loaded gets the result.
     */
    public static void loadItems(Activity activity, String categoryID, int type, boolean searchForm,
                                 Date startDate, Date endDate, FiltersGroup filtersGroup, int activeTab, int image_width,
                                 int image_height, Hashtable<String, String> props, boolean doSearch, EntityListener listener) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (categoryID != null) {
            params.put("categoryID", categoryID);
        }
        String urlWs;

        // The image size is sent only when both sides are positive. A zero from an unset screen
        // width leaves x and y out.
        if (image_width > 0 && image_height > 0) {
            params.put("x", Integer.toString(image_width));
            params.put("y", Integer.toString(image_height));
        }
        // Parkings, favourites, notifications and coupons each have their own URL. They ignore
        // dates, tab and searchProps, and keep the caller's type.
        if (type == NoSQLDatabase.DB_TYPE_PARKINGS) {
            urlWs = URLEngine.parseURL(activity.getResources().getString(R.string.Parkings), params);
        } else if (type == NoSQLDatabase.DB_TYPE_FAVOURITES) {
            urlWs = URLEngine
                    .parseURL(activity.getResources().getString(R.string.Favourites), params);
        } else if (type == NoSQLDatabase.DB_TYPE_NOTIFICATIONS) {
            urlWs = URLEngine.parseURL(activity.getResources().getString(R.string.Notifications),
                    params);
        } else if (type == NoSQLDatabase.DB_TYPE_MY_COUPONS) {
            urlWs = URLEngine.parseURL(activity.getResources().getString(R.string.MyCoupons), params);
        } else {
            if (searchForm) {
                // putAll replaces existing keys, so searchProps entries named categoryID, x or y
                // override the values set above.
                params.putAll(props);
                urlWs = URLEngine.parseURL(
                        activity.getResources().getString(R.string.ServiceProvidersSearchInntopia),
                        params);

            } else {
                // The start date gets 00:00 and the end date 23:59, so the range covers both whole
                // days.
                if (startDate != null) {
                    params.put("start_date",
                            (DateFormat.format("yyyy-MM-dd", startDate)).toString() + " "
                                    + "00:00");
                }

                if (endDate != null) {
                    params.put("end_date",
                            (DateFormat.format("yyyy-MM-dd", endDate)).toString() + " " + "23:59");
                }

                if (activeTab == TAB_OPPORTUNITIES) {
                    urlWs = URLEngine
                            .parseURL(activity.getResources().getString(R.string.OpportunityList),
                                    params);
                    // The tab decides the entity type that is passed on, which loadedList later
                    // uses to pick the parser: DB_TYPE_OPPORTUNITY_LIST for opportunities,
                    // DB_TYPE_SERVICE_PROV_LIST for service providers. Any type given by the caller is
                    // replaced on this path.
                    type = NoSQLDatabase.DB_TYPE_OPPORTUNITY_LIST;
                } else {
                    urlWs = URLEngine.parseURL(
                            activity.getResources().getString(R.string.ServiceProvidersList), params);

                    type = NoSQLDatabase.DB_TYPE_SERVICE_PROV_LIST;
                }

            }
        }

        // The filter group's string form is appended to the finished URL as it is, after URLEngine
        // has added the parameters.
        if (filtersGroup != null) {
            urlWs += filtersGroup.toString();
        }

        // String concatenation turns a null categoryID into the text "null", so the provider
        // always gets a non-null key.
        GenericEntityProvider.getEntity(activity, type, "" + categoryID, urlWs,
                GenericEntityProvider.WS_EMBEDDED_OBJECT, listener, true);
    }

    public static List<Item> loadedList(EntityMap entityMap, boolean searchForm) {

        List<Item> items = null;
        // Maps each response type to its parser. Any other type, such as DB_TYPE_OPPORTUNITY,
        // gives null, which later code treats as an empty list.
        if (entityMap.getType() == NoSQLDatabase.DB_TYPE_PARKINGS
                || entityMap.getType() == NoSQLDatabase.DB_TYPE_FAVOURITES
                || entityMap.getType() == NoSQLDatabase.DB_TYPE_NOTIFICATIONS
                || entityMap.getType() == NoSQLDatabase.DB_TYPE_MY_COUPONS) {
            items = Item.parseWS(entityMap, searchForm);
        } else if (entityMap.getType() == NoSQLDatabase.DB_TYPE_OPPORTUNITY_LIST) {
            // The cast goes through List<?> because a list of Opportunity is not assignable to a
            // list of Item; the cast is unchecked.
            items = (List<Item>) (List<?>) Opportunity.parse(entityMap, searchForm);
        } else if (entityMap.getType() == NoSQLDatabase.DB_TYPE_SERVICE_PROV_LIST) {
            // For service providers, only the nested map under key "0" is parsed, not the whole
            // entity map.
            items = (List<Item>) (List<?>) ServiceProvider
                    .parseLegacyWS((Map<String, Object>) entityMap.get("0"), searchForm);
        }
        return items;

    }

    /**
     * categoryID stays null from the constructor; the non-null search string alone decides that
     * loads go through doSearch.
     */
    public static GenericListFragment newInstance(String search) {
        GenericListFragment fragment = new GenericListFragment();
        fragment.search = search;
        fragment.setLeftButtonType(0);

        return fragment;
    }

    /**
     * Sets the category and type. activeTab and tabsEnabled keep their field defaults unless
     * setTabsEnabled is called.
     */
    public static GenericListFragment newInstance(String aCategory, int tabsEnabled, int type) {

        GenericListFragment fragment = new GenericListFragment();
        fragment.setCategoryID(aCategory);
        fragment.setType(type);
        fragment.setLeftButtonType(0);

        return fragment;
    }

    /**
     * Shows a fixed list: no map, no fetch on creation, and refresh turned off.
     */
    public static GenericListFragment newInstance(List<Item> items, String title, int type) {

        GenericListFragment fragment = new GenericListFragment();
        fragment.items = items;
        fragment.setType(type);
        fragment.setLeftButtonType(0);
        fragment.setRefreshEnabled(false);
        fragment.setTitle(title);

        fragment.mapVisible = false;
        fragment.loadData = false;

        return fragment;
    }

    /**
     * Flips the expanded state and resizes the map at once; no data is reloaded.
     */
    private void toggleMap() {
        mapExpanded = !mapExpanded;
        updateMapView();
    }

    /**
     * Shows the search button only when no search string is set and the category's folder view
     * option is "1". Without a category the button is left as it is.
     */
    private void updateFabSearch() {
        FloatingActionButton fabSearch = (FloatingActionButton) fragmentView.findViewById(R.id.fabSearch);
        Log.d("BaseFragment", fabSearch.toString());
        if (fabSearch != null && this.getCategory() != null) {
            if (this.search == null && "1".equals(this.getCategory().getFolderViewOption())) {
                fabSearch.setVisibility(View.VISIBLE);
            } else {
                fabSearch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run only when the map header exists, since it uses tvMapArrow and mapView. An empty or
     * null list collapses the map to 0×0. Otherwise the width is match-parent (-1). Expanded, the
     * height is 0.75 of the screen height, for example 1440 on a 1920 px screen. Collapsed, it is
     * 0.41875 of the screen width, for example round(452.25) = 452 on a 1080 px screen.
     */
    private void updateMapView() {
        ((SingleScrollListView) lvElements).setScrollHeader(mapExpanded);
        String icon = mapExpanded ? "fa-chevron-up" : "fa-chevron-down";
        tvMapArrow.setText(AttributedFieldUtils
                        .buildSpannable(icon, "000000", "ffffff", "icon"),
                TextView.BufferType.SPANNABLE);
        Iconify.addIcons(tvMapArrow);
        if (items == null || items.size() == 0) {
            mapView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        } else {
            int height = 0;
            if (mapExpanded) {
                height = (int) (0.75 * this.getZentaro().getScreenHeight());
            } else {
                height = Math.round(this.getZentaro().getScreenWidth() * 0.41875f);
            }
            mapView.setLayoutParams(new FrameLayout.LayoutParams(-1, height));
        }
    }

    /**
     * Builds a new adapter on each call and fills it from the given, already filtered, list. Each
     * item gets its distance from the user as it is added.
     */
    public void buildItemsScreen(final List<? extends Item> items, LayoutInflater inflater) {

        itemAdapter = new ItemAdapter(getActivity(), 0);

        lvElements.setAdapter(itemAdapter);
        lvElements.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position 0 is the map/filter header
                if (position < 1) {
                    return;
                }
                // Subtracting one skips the header row. Clicking position 3 therefore opens
                // items.get(2) of the list passed to this method.
                ItemClickListener itClLis = new ItemClickListener(getActivity(),
                        items.get(position - 1));

                itClLis.onClick(view);
            }
        });

        itemAdapter.clear();

        if (items != null) {
            for (int index = 0; index < items.size(); index++) {
                Item item = items.get(index);
                item.setDistanceFromUser(this.getDistanceFromUser(item.getLatitude(), item.getLongitude()));
                itemAdapter.add(item);

            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        // The key includes the current time, so each view creation adds a new crash-report entry
        // rather than replacing the last one.
        ACRA.getErrorReporter().putCustomData("CategList: " + System.currentTimeMillis(),
                (this.getCategory() != null)
                        ? "obj: " + this.getCategory().getId()
                        : "id: " + this.categoryID);

        this.inflater = inflater;

        fragmentView = inflater.inflate(R.layout.generic_list, container, false);

        tabBar = fragmentView.findViewById(R.id.oplist_tabbar);

        lvElements = (ListView) fragmentView.findViewById(R.id.lvElements);

        LinearLayout mapAndFilter = new LinearLayout(getActivity());
        mapAndFilter.setOrientation(LinearLayout.VERTICAL);


        if (mapVisible) {
            // Map

            View viewMap = View.inflate(getActivity(), R.layout.map_header, null);
            mapAndFilter.addView(viewMap);

            mapView = (MapView) viewMap.findViewById(R.id.location_map);
            // A MapView needs the host's lifecycle passed on. It starts here, and onResume,
            // onPause, onDestroy and onLowMemory below forward the rest.
            mapView.onCreate(savedInstanceState);

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                    // The my-location layer is turned on only when fine location permission is
                    // granted. The built-in location button is turned off either way.
                    if (BaseActivitySupport.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        googleMap.setMyLocationEnabled(true);
                    }

                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng point) {
                            // A tap on the map only expands it; collapsing is done with the arrow.
                            if (!mapExpanded) {
                                toggleMap();
                            }
                        }
                    });
                    mMap = googleMap;
                }
            });

            // An initialization failure is logged and ignored, so the list still shows.
            try {
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                Log.e("BaseFragment", "MapsInitializer", e);
            }
            popupAdapter = new PopupAdapter(this.getActivity(), inflater);

            tvMapArrow = (TextView) viewMap.findViewById(R.id.tvMapArrow);
            tvMapArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleMap();
                }
            });

        }

        // FilterFixed
        ffvFilterFixed = new FilterFixedView();

        // The fixed filter bar is added to the header whether or not the map exists.
        mapAndFilter.addView(ffvFilterFixed.createView(getActivity(), this));

        // The header goes in here, before buildItemsScreen sets any adapter. That is why item
        // positions are offset by one.
        lvElements.addHeaderView(mapAndFilter);


        tabOpportunities = (TextView) fragmentView.findViewById(R.id.tvTabOpportunities);
        tabServiceProviders = (TextView) fragmentView.findViewById(R.id.tvTabServices);

        // Tab listeners are wired only when both tabs are enabled. A tap on the tab that is
        // already active does nothing; a switch redraws and reloads without forcing.
        if (tabsEnabled == ALL_ENABLED) {

            fragmentView.findViewById(R.id.tvTabOpportunities).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (activeTab == TAB_SERVICES_PROVIDERS) {
                                tabOpportunities.setBackgroundResource(R.drawable.op_but_enabled);
                                tabServiceProviders.setBackgroundResource(R.drawable.op_but_disabled);
                                activeTab = TAB_OPPORTUNITIES;
                                updateView();
                                loadData(false);
                            }
                        }
                    });

            fragmentView.findViewById(R.id.tvTabServices).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (activeTab == TAB_OPPORTUNITIES) {
                                tabServiceProviders.setBackgroundResource(R.drawable.op_but_enabled);
                                tabOpportunities.setBackgroundResource(R.drawable.op_but_disabled);
                                activeTab = TAB_SERVICES_PROVIDERS;
                                updateView();
                                loadData(false);
                            }
                        }
                    });
        }

        if (loadData) {
            this.loadData(false);
        }


        tvFiltersDescription = (TextView) fragmentView
                .findViewById(R.id.tvFiltersDescription);
        vFilterFlexible = fragmentView.findViewById(R.id.flFilters);
        vFilterFlexible.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No dialog opens before a response has given a filter group. The reload, forced,
                // happens only if the dialog reports that the filter was applied.
                if (filtersGroup == null) {
                    return;
                }

                final QueryParamView queryParamView = new QueryParamView();
                queryParamView.setQueryParams(filtersGroup.filters);
                queryParamView.show(getFragmentManager(), "tagSeleccion");
                queryParamView.setOnDismissListener(new QueryParamView.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        if (queryParamView.isApplyFilter()) {
                            loadData(true);
                        }

                    }
                });

            }
        });

        tvOrderDescription = (TextView) fragmentView.findViewById(R.id.tvOrderDescription);

        vOrder = fragmentView.findViewById(R.id.flOrder);
        vOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (filtersGroup == null || filtersGroup.order == null) {
                    return;
                }
                // The order filter's name is set to the translated label before it is handed to
                // the dialog.
                filtersGroup.order.name = ResourceHelper.singleton().getI18nString("orderbyKey");

                final QueryParamDialogFragment queryParamDialog = new QueryParamDialogFragment();
                queryParamDialog.setFilter(filtersGroup.order);
                queryParamDialog.show(getFragmentManager(), "tagSeleccion");

                queryParamDialog
                        .setOnDismissListener(new QueryParamDialogFragment.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                // Unlike the filter dialog, any dismissal of the order dialog
                                // forces a reload.
                                loadData(true);
                            }
                        });

            }
        });

        FloatingActionButton fab = (FloatingActionButton) fragmentView
                .findViewById(R.id.fab);

        // Without a map, the location button is styled with the offline colours and opens the map
        // through showMap. With a map, the button is hidden.
        if (!mapVisible) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper
                    .singleton().getColorResource("offline_floatingAction_bg_color")));
            fab.setRippleColor(Color.TRANSPARENT);
            fab.setImageDrawable(new IconDrawable(this.getActivity(), FontAwesomeIcons.fa_location_arrow)
                    .color(ResourceHelper
                            .singleton().getColorResource("offline_floatingAction_fg_color"))
                    .actionBarSize());

            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showMap();
                }

            });
        } else {
            fab.setVisibility(View.GONE);
        }


        FloatingActionButton fabSearch = (FloatingActionButton) fragmentView
                .findViewById(R.id.fabSearch);


        // The search button uses the same two colours as the location button, swapped between
        // background and icon. It hands the search to the activity.
        if (search == null) {
            fabSearch.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper
                    .singleton().getColorResource("offline_floatingAction_fg_color")));
            fabSearch.setRippleColor(Color.TRANSPARENT);
            fabSearch.setImageDrawable(new IconDrawable(this.getActivity(), FontAwesomeIcons.fa_search)
                    .color(ResourceHelper
                            .singleton().getColorResource("offline_floatingAction_bg_color"))
                    .actionBarSize());
            fabSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onSearchRequested();
                }

            });
        }
        return fragmentView;
    }

    /**
     * Sends the search text plus the current filters to the search endpoint and parses the reply
     * into items. It then refreshes the list, filters and map much as loaded does.
     */
    public void doSearch() {
        // Marking the earlier request invalidated lets ServerRequestSolver tell a stale reply from
        // the new one.
        if (currentSearchRequest != null) {
            currentSearchRequest.setInvalidated(true);
        }

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("searchText", search);
        // Search results ask for a fixed image size instead of image_width and image_height.
        params.put("x", Integer.toString(227));
        params.put("y", Integer.toString(150));
        AppTracking.track("Search " + search, null);

        String urlWs = URLEngine.parseURL(getResources().getString(R.string.Search), params);

        if (filtersGroup != null) {
            urlWs += filtersGroup.toString();
        }

        currentSearchRequest = new ConnectionRequest(0, urlWs, new ConnectionListener() {

            @Override
            public void connectionFailed(ConnectionResponse response) {
                GenericListFragment.this.showSaveError("app_message_error_connection_problem");
                Log.e("BaseFragment", "SearchItems connectionFailed");
            }

            @Override
            public void connectionSucceeded(ConnectionResponse response) {
                // Qualified super skips this class's loaded, which reads entityMap, and runs only
                // the base-class handling with null.
                GenericListFragment.super.loaded(null);

                Log.v("DiscoverFragment", "Search" + response.getRequest() + ": " + response.getRequest().isInvalidated());

                response.getTextData();

                try {
                    Map<String, Object> data = DocumentWrapperListener.processResponse(response);

                    // Search replies are always parsed as generic items, whatever the current type
                    // or tab.
                    items = Item.parseWS(new EntityMap(data), searchForm);

                    if (items == null || items.size() == 0) {
                        Util.showInfo(getActivity(), ResourceHelper.singleton().getI18nString("noItemsKey"));
                    }

                    // Filters are parsed from the raw response map here, not from an EntityMap's
                    // properties as in loaded.
                    updateFilters(data);

                    updateView();

                    if (mapVisible) {
                        poiList = populatePoints();

                        if (poiList != null) {

                            // Markers are placed once the map is ready. The zoom is fitted to the
                            // points, and marker popups use the shared popupAdapter.
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    ZentaroMapV2.setupMapZoom(googleMap, mapView, 0, 0, poiList, 800);
                                    mapLoader = new MapWithIconsLoader(googleMap, 0, 0, poiList, popupAdapter);
                                    mapLoader.loadMarkers(getActivity(), isMapIconLoad());

                                    googleMap.setInfoWindowAdapter(popupAdapter);
                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            ZentaroMapV2.showDetailsOrGoQuestion(marker, popupAdapter, getActivity());
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any parse or view error is logged and shown with the same message as a
                    // connection failure.
                    Log.e("BaseFragment", "SearchItems Json", e);
                    GenericListFragment.this.showSaveError("app_message_error_connection_problem");
                }

            }
        });

        // The request is queued only after currentSearchRequest points to it, so the next search
        // can invalidate it.
        ServerRequestSolver.singleton().request(currentSearchRequest, 0);
    }

    public int getActiveTab() {
        return this.activeTab;
    }

    public int getType() {
        return type;
    }

    public boolean isMapExpanded() {
        return mapExpanded;
    }

    public boolean isMapIconLoad() {
        return mapIconLoad;
    }

    public boolean isMapVisible() {
        return mapVisible;
    }

    @Override
    public void loadDataImpl(boolean forceReload) {

        if (search != null) {
            this.doSearch();

        } else {

            // The category object's id takes priority over the stored categoryID. Start and end
            // dates come from the request params when they exist.
            String categoryID = this.getCategory() != null ? this.getCategory().getId()
                    : this.categoryID;

            Date startDate = null;
            Date endDate = null;

            if (this.getRequestParams() != null) {
                startDate = this.getRequestParams().getStartDate();
                endDate = this.getRequestParams().getEndDate();
            }

            // A local copy. loadItems may replace the type for opportunity or service-provider
            // lists, but this.type stays unchanged.
            int type = this.type;

            loadItems(getActivity(), categoryID, type, searchForm, startDate, endDate, filtersGroup, activeTab, image_width, image_height, searchProps, doSearch, this);
        }
    }

    /**
     * Callback from GenericEntityProvider. It parses the list by entity type, refreshes the view,
     * places map markers, then reads filters and fixed-filter options from the same map. Any
     * exception is logged and the rest of the steps are skipped.
     */
    @Override
    public void loaded(final EntityMap entityMap) {
        super.loaded(entityMap);

        try {
            items = loadedList(entityMap, searchForm);

            // Skips the refresh only for a DB_TYPE_OPPORTUNITY response while the service providers
            // tab is active; any other type always refreshes here.
            if (activeTab == TAB_OPPORTUNITIES && entityMap.getType() == NoSQLDatabase.DB_TYPE_OPPORTUNITY
                    || entityMap.getType() != NoSQLDatabase.DB_TYPE_OPPORTUNITY) {
                updateView();
            }


            // Points are rebuilt from the newly parsed items, and the map callback reads them from
            // the poiList field.
            if (mapVisible) {
                poiList = populatePoints();

                if (poiList != null) {

                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            ZentaroMapV2.setupMapZoom(googleMap, mapView, 0, 0, poiList, 800);
                            mapLoader = new MapWithIconsLoader(googleMap, 0, 0, poiList, popupAdapter);
                            mapLoader.loadMarkers(getActivity(), isMapIconLoad());

                            googleMap.setInfoWindowAdapter(popupAdapter);
                            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick(Marker marker) {
                                    ZentaroMapV2.showDetailsOrGoQuestion(marker, popupAdapter, getActivity());
                                }
                            });
                        }
                    });
                }
            }

            // Filters come from the map's properties, while the fixed filter's options come from
            // its "filters" entry. Both are read before the last updateView so the rows match.
            updateFilters(entityMap.getProperties());

            ffvFilterFixed.updateFilterOptions(getActivity(), (Map) entityMap.get("filters"));

            updateView();

        } catch (Exception e) {
            Log.e("BaseFragment", "loaded", e);
        }

    }

    /**
     * Restores only the tab state, category id and type; items, filters and search are not saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            activeTab = savedInstanceState.getInt("activeTab");
            tabsEnabled = savedInstanceState.getInt("tabsEnabled");
            categoryID = savedInstanceState.getString("categoryID");
            type = savedInstanceState.getInt("type");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("activeTab", activeTab);
        outState.putInt("tabsEnabled", tabsEnabled);
        outState.putString("categoryID", categoryID);
        outState.putInt("type", type);
    }

    /**
     * Returns null when there are no items, and then no markers are set up. Otherwise it adds one
     * point per item, in list order, with an empty second field.
     */
    @Override
    public POIList populatePoints() {
        POIList poiList = null;

        if (items != null) {
            int length = items.size();
            poiList = new POIList(length);
            for (int index = 0; index < length; index++) {
                Item item = items.get(index);

                poiList.addPOI(item.getName(), "", item.getLatitude(),
                        item.getLongitude(), item.getImage(), item.getId(),
                        item.getPinImage(), item.getItemType());

            }
        }

        return poiList;

    }

    public void setActiveTab(int activeTab) {
        this.activeTab = activeTab;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public void setMapExpanded(boolean mapExpanded) {
        this.mapExpanded = mapExpanded;
    }

    public void setMapIconLoad(boolean mapIconLoad) {
        this.mapIconLoad = mapIconLoad;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    /**
     * Hides the tab bar at once only if the view already exists; otherwise updateView hides it
     * later from tabsEnabled.
     */
    public void setTabsEnabled(int activeTab, int tabsEnabled) {
        this.activeTab = activeTab;
        this.tabsEnabled = tabsEnabled;

        if (tabsEnabled != ALL_ENABLED && tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * If parsing throws, the previous filtersGroup is kept, so the rows and the URL keep the old
     * filters.
     */
    public void updateFilters(Map<String, Object> properties) {
        try {
            filtersGroup = FiltersGroup.parse(properties);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing until isViewReady is true. It then rebuilds the list and applies tab styles,
     * map size, the filter and order rows, and search-button visibility.
     */
    @Override
    public void updateView() {
        super.updateView();

        if (isViewReady()) {

            // The bar is made visible first; the tabsEnabled check below may hide it again.
            tabBar.setVisibility(View.VISIBLE);

            // Items pass through the fixed filter before reaching the adapter, so the list can
            // show fewer items than items holds.
            buildItemsScreen(ffvFilterFixed.filterElements(items), inflater);

            ResourceHelper.singleton().updateTextTranslation(tabServiceProviders, "servicesKey");
            ResourceHelper.singleton().updateTextTranslation(tabOpportunities, "offersKey");

            if (tabsEnabled == ALL_ENABLED) {

                tabBar.setVisibility(View.VISIBLE);

                if (activeTab == TAB_OPPORTUNITIES) {
                    tabOpportunities.setBackgroundResource(R.drawable.op_but_enabled);
                    tabServiceProviders.setBackgroundResource(R.drawable.op_but_disabled);

                } else {
                    tabOpportunities.setBackgroundResource(R.drawable.op_but_disabled);
                    tabServiceProviders.setBackgroundResource(R.drawable.op_but_enabled);
                }
            } else {
                tabBar.setVisibility(View.GONE);
                if (tabsEnabled == OPPORTUNITIES_ENABLED) {
                    tabOpportunities.setBackgroundResource(R.drawable.op_but_enabled);
                    tabServiceProviders.setBackgroundResource(R.drawable.op_but_disabled);

                } else {
                    tabOpportunities.setBackgroundResource(R.drawable.op_but_disabled);
                    tabServiceProviders.setBackgroundResource(R.drawable.op_but_enabled);
                }
            }

            if (mapVisible) {
                this.updateMapView();
            }

            // Both rows are hidden first, then at most one is shown: a non-empty filter list takes
            // priority over the order row.
            vFilterFlexible.setVisibility(View.GONE);
            vOrder.setVisibility(View.GONE);
            if (filtersGroup != null) {

                if (filtersGroup.filters != null && filtersGroup.filters.size() > 0) {
                    vFilterFlexible.setVisibility(View.VISIBLE);
                    String description = filtersGroup.filtersDescription;
                    description = description == null ? "" : description;

                    tvFiltersDescription.setText(description);
                } else if (filtersGroup.order != null) {
                    vOrder.setVisibility(View.VISIBLE);
                    ResourceHelper.singleton().updateTextTranslation(tvOrderDescription, "orderbyKey");
                }

            }
            updateFabSearch();
        }

    }
}
