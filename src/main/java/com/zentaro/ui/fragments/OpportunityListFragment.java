/*
 * Shows either a list of opportunities or a list of service providers under two tabs, and fetches
 * each list through GenericEntityProvider with this fragment as the listener. loadDataImpl builds
 * the request URL from the category, image size, date range, search properties and the current
 * filter group. loaded() parses the response into ops or serProv, reads the "filters" entry to
 * rebuild the fixed option bar in the list header, and parses filtersGroup before calling
 * updateView. updateView rebuilds the adapter for the active tab from the stored list, narrowed by
 * selectedFilterValue, and shows either the flexible-filter bar or the order bar. Tab clicks and
 * filter or order dialogs trigger new loads, while fixed-option clicks only re-filter the stored
 * data locally.
 */
package com.zentaro.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.FiltersGroup;
import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.Zentaro;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.FilterFixedView;
import com.zentaro.ui.OpportunitiesListAdapter;
import com.zentaro.ui.OpportunityClickListener;
import com.zentaro.ui.SProvidersListAdapter;
import com.zentaro.ui.ServiceProviderClickListener;
import com.zentaro.utils.POIList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Both the list screen and its data callbacks, so the same instance receives the response it
 * requested in loadDataImpl.
 */
public class OpportunityListFragment extends CategoryBaseFragment implements
		EntityListener {

	/**
	 * Values of activeTab; updateView, loadDataImpl and populatePoints all switch on them.
	 */
	public static final int TAB_OPPORTUNITIES = 0;
	public static final int TAB_SERVICES_PROVIDERS = 1;

	/**
	 * Values of tabsEnabled: ALL_ENABLED shows the tab bar and wires tab clicks, while the other
	 * two hide the bar and fix which tab looks highlighted.
	 */
	public static final int ALL_ENABLED = 0;
	public static final int OPPORTUNITIES_ENABLED = 1;
	public static final int SERVICES_ENABLED = 2;
	/**
	 * Static and overwritten by every constructor call, so all instances share the last computed
	 * size; e.g. screenWidth 1080 gives 540, and height is 540 / IMAGE_SCALE rounded.
	 */
	public static int image_width;
	public static int image_height;

	public static final String TAG = "OpportunityListFragment";

	private int activeTab = TAB_OPPORTUNITIES;
	private int tabsEnabled = ALL_ENABLED;
	private TextView tabServiceProviders;
	private TextView tabOpportunities;
	private View tabBar;
	private View fragmentView;
	private ListView lvElements;
	private View vFilterFlexible;
	private View vOrder;
	private List<ServiceProvider> serProv;
	private List<Opportunity> ops;
	private FiltersGroup filtersGroup;
	private int numOpportunities;
	private SProvidersListAdapter spAdapter;
	private OpportunitiesListAdapter oppAdapter;
	private LinearLayout opListNow;

	/**
	 * Holds the "filters" entry of the last response; only the value "fixed" under "filter"
	 * produces the option bar.
	 */
	Map<String, Object> filterMap;

	/**
	 * When true, loadDataImpl ignores the tabs and dates and sends searchProps to the search URL
	 * instead.
	 */
	public boolean searchForm = false;
	public boolean doSearch = false;
	public Hashtable<String, String> searchProps = new Hashtable<String, String>();
	Integer barBackgroundColor;
	Integer barBgColorSecondary;
	Integer selectedBgColor;
	Integer itemBgColor;
	Integer selectedTextColor;
	Integer itemTextColor;

	float density;
	private ViewGroup viewOptions;
	ArrayList<TextView> optionViews;
	private ViewGroup filterOptionsViewHeader;
	private FilterFixedView ffvFilterFixed;

	/**
	 * Tag chosen in the fixed option bar; null means filterElements returns lists unfiltered.
	 */
	String selectedFilterValue;

	private LayoutInflater inflater;

	private TextView tvFiltersDescription;

	private TextView tvOrderDescription;

	private ConnectionRequest currentRequest;
	private String search;

	/**
	 * Starts with no selected option and no request, and derives the shared image size from the
	 * screen width.
	 */
	public OpportunityListFragment() {
		selectedFilterValue = null;
		currentRequest = null;
		setNumOpportunities(0);
		setLeftButtonType(1);
		image_width = Zentaro.screenWidth / 2;
		image_height = (int) Math.round(image_width
				/ Zentaro.IMAGE_SCALE);

	}

	/**
	 * Builds one clickable option for a tag; clicking stores the tag, recolours every option so
	 * only the clicked one looks selected, and calls updateView, which re-filters the stored lists
	 * without a network call.
	 */
	private void addFilterOption(Context context, ViewGroup parentView,
			final String text) {
		TextView v = new TextView(context);
		v.setText(text);
		v.setTextSize(20);

		int padH = context.getResources().getDimensionPixelOffset(
				R.dimen.filter_hor_padding);
		int padV = context.getResources().getDimensionPixelOffset(
				R.dimen.filter_ver_padding);
		v.setPadding(padH, padV, padH, padV);
		// Converts 5dp to pixels rounding to nearest, e.g. density 2.0 gives (int)(10.5) = 10.
		int mar = (int) (5 * density + 0.5f);

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 16f);

		lp.setMargins(mar, 0, mar, 0);
		v.setLayoutParams(lp);

		v.setGravity(Gravity.CENTER_HORIZONTAL);
		v.setClickable(true);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedFilterValue = text;
				for (TextView optionView : optionViews) {
					if (v == optionView) {
						optionView.setBackgroundColor(selectedBgColor);
						optionView.setTextColor(selectedTextColor);
					} else {
						optionView.setBackgroundColor(itemBgColor);
						optionView.setTextColor(itemTextColor);
					}

				}
				updateView();
			}
		});

		// Created lazily because the first option may be added before any list exists; the click
		// handler iterates this same list.
		if (optionViews == null) {
			optionViews = new ArrayList<TextView>();
		}
		optionViews.add(v);
		parentView.addView(v);
	}

	/**
	 * Clears the list together with the views so later clicks do not recolour detached option
	 * views.
	 */
	private void removeFilterOptions(Context c, ViewGroup parentView) {
		parentView.removeAllViews();
		if (optionViews != null) {
			optionViews.clear();
		}
	}

	/**
	 * Runs only after createView has found viewOptions, and rebuilds options only for a "fixed"
	 * filter; otherwise the bar is left empty. Colours are read here, so they reflect the latest
	 * response before any option is clicked.
	 */
	private void updateFilterOptions() {
		if (viewOptions != null) {
			removeFilterOptions(getActivity(), viewOptions);
			if (filterMap != null && "fixed".equals((String) filterMap.get("filter"))) {
				ArrayList<String> options = (ArrayList<String>) filterMap
						.get("options");
				for (String tag : options) {
					addFilterOption(getActivity(), viewOptions, tag);
				}

				Map<String, Object> settings = (Map<String, Object>) filterMap
						.get("settings");

				// Each colour is read from the response settings, with the second argument as the
				// default passed to parseColor.
				selectedBgColor = ResourceHelper.parseColor(
						(String) settings.get("selected_bg_color"),
						Color.BLACK);
				selectedTextColor = ResourceHelper.parseColor(
						(String) settings.get("selected_text_color"),
						Color.WHITE);
				itemBgColor = ResourceHelper.parseColor(
						(String) settings.get("item_bg_color"), Color.WHITE);
				itemTextColor = ResourceHelper.parseColor(
						(String) settings.get("item_text_color"), Color.BLACK);
				barBackgroundColor = ResourceHelper.parseColor(
						(String) settings.get("bar_bg_color"), Color.WHITE);
				barBgColorSecondary = ResourceHelper.parseColor(
						(String) settings.get("bar_bg_color"), Color.WHITE);
				viewOptions.setBackgroundColor(barBackgroundColor);
			}
		}
	}

	/**
	 * Maps a tapped row to a provider, shifting by one for the header view; e.g. the first
	 * provider row has position 1 and maps to index 0, while the header at position 0 is ignored.
	 */
	private AdapterView.OnItemClickListener serviceProviderClickListener(
			final List<ServiceProvider> serviceProviders) {

		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// In the adapter position 0 has the header, so we subtract 1,
				// the listener
				// doesn't know about it.
				position -= 1;
				if (position < 0) {
					return;
				}

				new ServiceProviderClickListener(getActivity(),
						serviceProviders.get(position)).onClick(view);
			}
		};

	}

	/**
	 * Installs a new adapter on every call, and only when a category is set; without one the list
	 * view keeps whatever adapter it had.
	 */
	public void buildOpportunityScreen(final FragmentActivity activity, BaseFragment parent,
			final List<Opportunity> opportunities, ListView listView,
			LayoutInflater inflater) {
		OpportunitiesListAdapter adapter = new OpportunitiesListAdapter(activity, image_width,
				image_height);

		if (getCategory() != null) {
			adapter.setFolderViewType(getCategory().getFolderViewType());

			listView.setAdapter(adapter);

			adapter.setOpportunities(opportunities);

			// Distances are computed only for folder view type "2", and only when the list is
			// non-null.
			if (opportunities != null
					&& "2".equals(getCategory().getFolderViewType())) {
				for (int i = 0; i < opportunities.size(); i++) {
					Opportunity op = opportunities.get(i);
					op.setDistanceFromUser(getDistanceFromUser(
							op.getLatitude(), op.getLongitude()));
				}

			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is the filter header, so row positions are shifted down by one to
					// index the list.
					if (position < 1) {
						return;
					}
					new OpportunityClickListener(activity,
							opportunities.get(position - 1)).onClick(view);
				}

			});
		}
	}

	/**
	 * Convenience form that targets this fragment's own list view.
	 */
	public void buildOpportunityScreen(List<Opportunity> opportunities,
			LayoutInflater inflater) {
		buildOpportunityScreen(getActivity(), this, opportunities, lvElements,
				inflater);
	}

	/**
	 * A null list leaves the previous adapter and click listener in place; otherwise the adapter
	 * is recreated and refilled with each provider after its distance from the user is set.
	 */
	public void buildServiceProvidersScreen(
			List<ServiceProvider> serviceProviders, LayoutInflater inflater) {
		if (serviceProviders != null) {
			spAdapter = new SProvidersListAdapter(getActivity(), 0, 320, 212);
			lvElements.setAdapter(spAdapter);

			lvElements
					.setOnItemClickListener(serviceProviderClickListener(serviceProviders));

			spAdapter.clear();
			for (int i = 0; i < serviceProviders.size(); i++) {
				ServiceProvider serviceProvider = serviceProviders.get(i);
				serviceProvider.setDistanceFromUser(getDistanceFromUser(
						serviceProviders.get(i).getLatitude(),
						serviceProviders.get(i).getLongitude()));
				spAdapter.add(serviceProviders.get(i));

			}

		}
	}

	/**
	 * Keeps the inflater for later updateView calls and adds the fixed-filter header before any
	 * adapter is set, since older ListView versions require header views to be added before
	 * setAdapter.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		density = getActivity().getResources().getDisplayMetrics().density;

		this.inflater = inflater;
		fragmentView = inflater.inflate(R.layout.opportunity_list, container,
				false);
		opListNow = (LinearLayout) fragmentView.findViewById(R.id.oplist_now);
		tabBar = fragmentView.findViewById(R.id.oplist_tabbar);
		lvElements = (ListView) fragmentView.findViewById(R.id.lvElements);
		filterOptionsViewHeader = (ViewGroup) View.inflate(getActivity(),
				R.layout.filter_fixed_selector, null);
		viewOptions = (ViewGroup) filterOptionsViewHeader
				.findViewById(R.id.llOptions);
		lvElements.addHeaderView(filterOptionsViewHeader);

		tabOpportunities = (TextView) fragmentView
				.findViewById(R.id.tvTabOpportunities);
		tabServiceProviders = (TextView) fragmentView
				.findViewById(R.id.tvTabServices);

		// Tab click handlers are attached only if tabs are all enabled at view creation; a later
		// setTabsEnabled call does not add or remove them.
		if (tabsEnabled == ALL_ENABLED) {
			fragmentView.findViewById(R.id.tvTabOpportunities)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Ignores taps on the tab that is already active, so no redundant
							// reload happens.
							if (activeTab == TAB_SERVICES_PROVIDERS) {
								tabOpportunities
										.setBackgroundResource(R.drawable.op_but_enabled);
								tabServiceProviders
										.setBackgroundResource(R.drawable.op_but_disabled);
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
								tabServiceProviders
										.setBackgroundResource(R.drawable.op_but_enabled);
								tabOpportunities
										.setBackgroundResource(R.drawable.op_but_disabled);
								activeTab = TAB_SERVICES_PROVIDERS;
								updateView();
								loadData(false);
							}
						}
					});
		}

		tvFiltersDescription = (TextView) fragmentView
				.findViewById(R.id.tvFiltersDescription);
		vFilterFlexible = fragmentView.findViewById(R.id.flFilters);

		tvOrderDescription = (TextView) fragmentView
				.findViewById(R.id.tvOrderDescription);

		vOrder = fragmentView.findViewById(R.id.flOrder);

		// Opens the filter dialog only when the last response produced a filter group, and reloads
		// with cleanData true only if the user chose to apply.
		vFilterFlexible.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (filtersGroup != null) {
					final QueryParamView queryParamView = new QueryParamView();

					queryParamView.setQueryParams(filtersGroup.filters);
					queryParamView.show(getFragmentManager(), "tagSeleccion");

					queryParamView
							.setOnDismissListener(new QueryParamView.OnDismissListener() {

								@Override
								public void onDismiss() {

									if (queryParamView.isApplyFilter()) {
										loadData(true);
									}

								}
							});
				}
			}
		});

		// The order dialog reloads on any dismissal, unlike the filter dialog, which checks
		// isApplyFilter.
		vOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (filtersGroup != null && filtersGroup.order != null) {
					// The order filter's title is replaced with the translated label each time
					// before the dialog shows it.
					filtersGroup.order.name = ResourceHelper.singleton()
							.getI18nString("orderbyKey");
					final QueryParamDialogFragment djalm = new QueryParamDialogFragment();
					djalm.setFilter(filtersGroup.order);
					djalm.show(getFragmentManager(), "tagSeleccion");
					djalm.setOnDismissListener(new QueryParamDialogFragment.OnDismissListener() {

						@Override
						public void onDismiss() {

							loadData(true);

						}
					});

				}
			}
		});

		return fragmentView;
	}

	/**
	 * Returns the same list object when no option is selected or the list is null; otherwise
	 * returns a new list of only the items whose hasFilterValue matches, e.g. selecting "Spa"
	 * keeps just items carrying that value.
	 */
	public List<? extends Item> filterElements(List<? extends Item> list) {
		List<Item> ret = null;
		if (selectedFilterValue != null && list != null) {
			ret = new ArrayList<Item>();
			for (Item item : list) {
				if (item.hasFilterValue(selectedFilterValue)) {
					ret.add(item);
				}
			}
		} else {
			ret = (List<Item>) list;
		}
		return ret;
	}

	public int getActiveTab() {
		return activeTab;
	}

	public ConnectionRequest getCurrentRequest() {
		return currentRequest;
	}

	/**
	 * Builds the query properties, picks the URL and entity type, then hands the request to
	 * GenericEntityProvider, which reports back through loaded or loadedFail.
	 */
	@Override
	public void loadDataImpl(boolean cleanData) {
		Hashtable<String, String> props = new Hashtable<String, String>();

		if (getCategory() != null) {
			props.put("categoryID", getCategory().getId());
		}

		// Image size is sent only when both sides are positive.
		if (image_width > 0 && image_height > 0) {
			props.put("x", Integer.toString(image_width));
			props.put("y", Integer.toString(image_height));
		}

		String url = null;
		// Entity type requested from GenericEntityProvider; -1 for searches.
		int entityType = -1;
		int localError = -1;

		if (searchForm) {
			props.putAll(searchProps);

			url = URLEngine.parseURL(
					getResources().getString(R.string.ServiceProvidersSearchInntopia),
					props);
			localError = R.string.ServiceProvidersSearchInntopia;
			if (doSearch) {
				doSearch = false;
			}
		} else {

			if (getRequestParams() != null
					&& getRequestParams().getStartDate() != null) {
				// Start and end dates get "00:00" and "23:59" so the range covers both whole days.
				props.put("start_date", DateFormat.format("yyyy-MM-dd",
						getRequestParams().getStartDate()).toString()
						+ " 00:00");
			}

			if (getRequestParams() != null
					&& getRequestParams().getEndDate() != null) {
				props.put("end_date", DateFormat.format("yyyy-MM-dd",
						getRequestParams().getEndDate()).toString()
						+ " 23:59");
			}

			if (activeTab == TAB_OPPORTUNITIES) {
				url = URLEngine.parseURL(
						getResources().getString(R.string.OpportunityList),
						props);
				// This type must match the check in loaded(): DB_TYPE_OPPORTUNITY_LIST selects the
				// opportunity parser, and DB_TYPE_SERVICE_PROV_LIST falls through to the service
				// provider parser.
				entityType = NoSQLDatabase.DB_TYPE_OPPORTUNITY_LIST;

			} else {
				url = URLEngine.parseURL(
						getResources().getString(R.string.ServiceProvidersList),
						props);
				entityType = NoSQLDatabase.DB_TYPE_SERVICE_PROV_LIST;

			}
		}

		// The filter group's string form is appended directly to the chosen URL.
		if (filtersGroup != null) {
			url += filtersGroup.toString();
		}

		// The request is only recorded here; the fetch itself is made by the getEntity call below.
		setCurrentRequest(new ConnectionRequest(1, url,
				localError, this));

		// The category id, or an empty string without a category, is passed as the entity's id.
		GenericEntityProvider.getEntity(getActivity(), entityType, ""
				+ (getCategory() != null ? getCategory().getId() : ""), url, GenericEntityProvider.WS_EMBEDDED_OBJECT,
				this);

	}

	/**
	 * Parses the response into the list for its type, then refreshes filters and the view; any
	 * exception is logged and the view is left as it was.
	 */
	@Override
	public void loaded(EntityMap dp) {
		super.loaded(dp);

		try {

			// DB_TYPE_OPPORTUNITY_LIST responses are parsed as opportunities; any other type is read
			// as service providers from the "0" entry.
			if (dp.getType() == NoSQLDatabase.DB_TYPE_OPPORTUNITY_LIST) {
				ops = Opportunity.parse(dp, searchForm);

			} else {
				serProv = ServiceProvider.parseLegacyWS((Map) dp.get("0"),
						searchForm);
			}

			// Stored before updateFilterOptions, which reads it.
			this.filterMap = (Map<String, Object>) dp.get("filters");

			updateFilterOptions();
			// If parsing throws a RuntimeException, updateFilters keeps the previous filtersGroup.
			updateFilters(dp.getProperties());

			// The view is refreshed for every response type except DB_TYPE_OPPORTUNITY while the
			// service providers tab is active.
			if ((activeTab == TAB_OPPORTUNITIES && dp.getType() == NoSQLDatabase.DB_TYPE_OPPORTUNITY)
					|| dp.getType() != NoSQLDatabase.DB_TYPE_OPPORTUNITY)
				updateView();
		} catch (Exception e) {
			Log.e(TAG, "loaded", e);
		}

	}

	/**
	 * On failure the view is rebuilt from whatever lists were loaded before.
	 */
	@Override
	public void loadedFail(String error) {
		super.loadedFail(error);
		updateView();
	}

	/**
	 * Restores the tab state before the first load; the load starts before the view exists, so
	 * updateView relies on isViewReady to skip drawing until then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			activeTab = savedInstanceState.getInt("activeTab");
			tabsEnabled = savedInstanceState.getInt("tabsEnabled");
		}
		loadData(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("activeTab", activeTab);
		outState.putInt("tabsEnabled", tabsEnabled);
	}

	/**
	 * Merges the map points of every item in the active tab's list. A first pass collects each
	 * item's POIList and sums their sizes, and the total sizes the combined list; e.g. three
	 * opportunities with 2, 1 and 4 points give a capacity of 7.
	 */
	@Override
	public POIList populatePoints() {
		ArrayList<POIList> listOfPOIs = null;
		int count = 0;
		if (activeTab == TAB_OPPORTUNITIES && ops != null) {
			count = ops.size();
		}
		if (activeTab == TAB_SERVICES_PROVIDERS && serProv != null) {
			count = serProv.size();
		}

		listOfPOIs = new ArrayList<POIList>(count);
		int totalPages = 0;
		for (int i = 0; i < count; i++) {
			POIList p;

			if (activeTab == TAB_OPPORTUNITIES) {
				p = OpportunityView.populatePoints(ops.get(i), "opportunity");
			} else {
				p = ServiceProviderView.populatePoints(serProv.get(i), "service_provider");
			}

			totalPages += p.getSize();
			listOfPOIs.add(p);

		}

		POIList points = new POIList(totalPages);

		for (POIList pc : listOfPOIs) {
			points.addPOIs(pc);
		}

		return points;
	}

	public void setActiveTab(int activeTab) {
		this.activeTab = activeTab;
	}

	public void setCurrentRequest(ConnectionRequest currentRequest) {
		this.currentRequest = currentRequest;
	}

	public void setNumOpportunities(int numOpportunities) {
		this.numOpportunities = numOpportunities;
	}

	/**
	 * Hides the tab bar at once only if the view already exists; otherwise updateView applies the
	 * same rule when it runs.
	 */
	public void setTabsEnabled(int activeTab, int tabsEnabled) {
		this.activeTab = activeTab;
		this.tabsEnabled = tabsEnabled;

		if (tabsEnabled != ALL_ENABLED && tabBar != null) {
			tabBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the filter group from the response properties.
	 */
	public void updateFilters(Map<String, Object> properties) {
		try {
			filtersGroup = FiltersGroup.parse(properties);
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Does nothing until the view is ready. The list is rebuilt from stored data filtered by the
	 * selected option, then tab labels, tab highlighting and the filter or order bar are updated.
	 */
	@Override
	public void updateView() {

		if (isViewReady()) {

			// opportunities or service providers list
			if (activeTab == TAB_OPPORTUNITIES) {
				buildOpportunityScreen((List<Opportunity>) filterElements(ops),
						inflater);
			} else {
				buildServiceProvidersScreen(
						(List<ServiceProvider>) filterElements(serProv), inflater);
			}

			ResourceHelper.singleton().updateTextTranslation(
					tabServiceProviders, "servicesKey");

			ResourceHelper.singleton().updateTextTranslation(tabOpportunities,
					"offersKey");

			if (tabsEnabled == ALL_ENABLED) {

				tabBar.setVisibility(View.VISIBLE);

				if (activeTab == TAB_OPPORTUNITIES) {
					tabOpportunities
							.setBackgroundResource(R.drawable.op_but_enabled);
					tabServiceProviders
							.setBackgroundResource(R.drawable.op_but_disabled);
				} else {
					tabOpportunities
							.setBackgroundResource(R.drawable.op_but_disabled);
					tabServiceProviders
							.setBackgroundResource(R.drawable.op_but_enabled);
				}

			} else {
				tabBar.setVisibility(View.GONE);

				// With tabs restricted, the highlight follows tabsEnabled rather than activeTab.
				if (tabsEnabled == OPPORTUNITIES_ENABLED) {
					tabOpportunities
							.setBackgroundResource(R.drawable.op_but_enabled);
					tabServiceProviders
							.setBackgroundResource(R.drawable.op_but_disabled);
				} else {
					tabOpportunities
							.setBackgroundResource(R.drawable.op_but_disabled);
					tabServiceProviders
							.setBackgroundResource(R.drawable.op_but_enabled);
				}
			}

			// Both bars are hidden first; a non-empty filter list takes precedence, so the order
			// bar appears only when there are no filters but an order exists.
			vFilterFlexible.setVisibility(View.GONE);
			vOrder.setVisibility(View.GONE);

			// If there are filters
			if (filtersGroup != null) {
				// Filters
				if (filtersGroup.filters != null
						&& filtersGroup.filters.size() > 0) {
					vFilterFlexible.setVisibility(View.VISIBLE);

					String description = filtersGroup.filtersDescription;

					if (description == null) {
						description = "";
					}

					// Filters description
					tvFiltersDescription.setText(description);

				} else if (filtersGroup.order != null) {
					vOrder.setVisibility(View.VISIBLE);
					ResourceHelper.singleton().updateTextTranslation(
							tvOrderDescription, "orderbyKey");
				}
			}
		}
	}

}
