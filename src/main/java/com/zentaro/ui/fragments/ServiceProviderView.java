/*
 * Shows one service provider's details inside the shared opportunity detail layout, building on
 * ItemView's loading and rendering. A view comes from one of the newInstance factories, holding
 * either just an id or the result of cloneTrusted on a provider that is already loaded. createView
 * inflates the layout, marks the view ready and calls loadData. loadDataImpl requests the entity
 * from GenericEntityProvider with this view as the listener, and loaded creates or updates the
 * provider before calling updateView. updateView fills the title, the description, the
 * call-to-action button and up to five highlighted action circles. The id and the simple-mode flag
 * survive recreation through the saved instance state.
 */
package com.zentaro.ui.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.Zentaro;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.AttributedFieldUtils;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.OppInSPItemAdapter;
import com.zentaro.ui.OpportunityClickListener;
import com.zentaro.ui.widgets.WebViewFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

public class ServiceProviderView extends ItemView {
	private static final String TAG = "ServiceProviderView";
	private static final String PROP_SERVICE_PROV_ID = "serviceProviderID";
	private static final String PROP_SIMPLE_MODE = "simpleMode";

	/**
	 * Static, so every instance shares the same pair, and each constructor recomputes it from the
	 * screen width. For example, with a screen width of 1080 the width is 540, and if IMAGE_SCALE
	 * were 1.5 the height would be round(540 / 1.5) = 360.
	 */
	private static int opp_image_width = 0;
	private static int opp_image_height = 0;

	private View fragmentView;
	/**
	 * setServiceProvider keeps this in step with the item and sets it to -1 when the provider is
	 * cleared. loadDataImpl sends it as the serviceProviderID URL parameter and uses it as the
	 * cache key.
	 */
	private int serviceProviderId;

	/**
	 * Defaults to false here, but the id-only factory passes true. This class only saves and
	 * restores the flag.
	 */
	private boolean simpleMode = false;

	public ServiceProviderView() {
		super();

		opp_image_width = Zentaro.screenWidth / 2;
		opp_image_height = (int) Math.round(opp_image_width / Zentaro.IMAGE_SCALE);
	}

	/**
	 * Styles one highlighted action circle from a map with the keys bg_color, fg_color, icon,
	 * icon_size, button_size, action, value and label. The circle's background must be a
	 * GradientDrawable, or the cast fails. The icon name is wrapped in braces so that
	 * Iconify.addIcons can turn it into a glyph.
	 */
	private void formatAction(TextView tev, TextView tevText, final Map<String, Object> m) {
		GradientDrawable bgShape = (GradientDrawable) tev.getBackground();
		bgShape.setColor(ResourceHelper.parseColor((String) m.get("bg_color")));
		tev.setTextColor(ResourceHelper.parseColor((String) m.get("fg_color")));
		tev.setText("{" + m.get("icon") + "}");
		Integer iconSize = ResourceHelper.getSafeInt(m.get("icon_size"));
		if (iconSize != null) {
			// The text size is icon_size plus 4, so an icon_size of 20 gives 24. When the key is
			// absent or getSafeInt yields null, the layout's size is kept.
			tev.setTextSize(Integer.valueOf(4 + iconSize));
		}
		com.joanzapata.iconify.Iconify.addIcons(tev);

		float scale = getActivity().getResources().getDisplayMetrics().density;

		Integer buttonSize = ResourceHelper.getSafeInt(m.get("button_size"));
		if (buttonSize != null) {
			ViewGroup.LayoutParams lp = tev.getLayoutParams();
			// Converts dp to pixels, with the added 0.5 rounding to nearest. For example, 40 dp at
			// density 2.0 gives 40 * 2 + 0.5 = 80.5, which becomes 80 px. Width and height are set
			// to the same value, so the circle stays square.
			lp.height = (int) (buttonSize * scale + 0.5f);
			lp.width = (int) (buttonSize * scale + 0.5f);
			tev.setLayoutParams(lp);
		}

		// action and value are read from the map when the click happens and are handed to the
		// inherited doAction.
		tev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doAction((String) m.get("action"), (String) m.get("value"));
			}
		});

		tevText.setText((String) m.get("label"));
	}

	private View.OnClickListener openOpportunitiesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goPromotionsAction();
		}
	};

	/**
	 * Opens the provider's external link in a WebViewFragment titled with the link text. The
	 * provider is read when the click happens, so it reflects the latest load.
	 */
	private View.OnClickListener openViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			WebViewFragment wv = (WebViewFragment) WebViewFragment.newInstance("webview", getServiceProvider().getExternalLink_url(), null,
					getServiceProvider().getExternalLink_text());
			BaseClickListener.changeFragment(wv, getActivity(), null, true);

		}
	};

	/**
	 * The id-only factory turns simple mode on.
	 */
	public static final ServiceProviderView newInstance(int serviceProviderId) {
		return newInstance(serviceProviderId, true);
	}

	/**
	 * Fields are set directly rather than through an arguments bundle. After the fragment is
	 * recreated, they come back only through onSaveInstanceState and onCreate.
	 */
	public static final ServiceProviderView newInstance(int serviceProviderId, boolean simpleMode) {

		ServiceProviderView f = new ServiceProviderView();
		f.serviceProviderId = serviceProviderId;

		f.simpleMode = simpleMode;
		return f;
	}

	public static final ServiceProviderView newInstance(ServiceProvider sp) {
		ServiceProviderView f = new ServiceProviderView();
		// Stores what cloneTrusted returns rather than sp itself. setServiceProvider also takes
		// the id from it, and simpleMode stays false.
		ServiceProvider nsp = (ServiceProvider) sp.cloneTrusted();
		f.setServiceProvider(nsp);
		return f;
	}

	/**
	 * Fills the list through OppInSPItemAdapter, giving each item its distance from the user
	 * before it is added. A null or empty list gets a single placeholder Opportunity with id -1
	 * instead.
	 */
	public void buildItemsScreen(ListView l, final List<? extends Item> items) {

		OppInSPItemAdapter adapter = new OppInSPItemAdapter(getActivity(), 0, opp_image_width, opp_image_height);

		l.setAdapter(adapter);

		l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (items.size() > (position - 1)) {
					// List positions run one ahead of the item indices, so tapping position 3
					// opens items.get(2) as an Opportunity.
					OpportunityClickListener itemClicks = new OpportunityClickListener(getActivity(), (Opportunity) items.get(position - 1));
					itemClicks.onClick(view);
				}

			}
		});

		// Clearing first means repeated calls replace the rows instead of adding to them.
		adapter.clear();

		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);

				item.setDistanceFromUser(getDistanceFromUser(item.getLatitude(), item.getLongitude()));

				adapter.add(item);
			}
		} else {
			Opportunity opp = new Opportunity();
			opp.setId(-1);
			adapter.add(opp);
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Adds a crash-report entry keyed by the current time. It holds the loaded provider's id,
		// or the bare id when no provider is set yet.
		ACRA.getErrorReporter().putCustomData("SPView: " + System.currentTimeMillis(), getServiceProvider() != null ? "obj: " + getServiceProvider().getId() : "Id: " + serviceProviderId);

		// Reuses the opportunity detail layout, so the next lines hide its shared-by row and
		// separator and show the more arrow.
		fragmentView = super.createView(inflater, null, savedInstanceState, R.layout.opportunity_detail);

		fragmentView.findViewById(R.id.llSharedBy).setVisibility(View.GONE);

		fragmentView.findViewById(R.id.ivSeparatorSharedBy).setVisibility(View.GONE);

		fragmentView.findViewById(R.id.ivMoreArrow).setVisibility(View.VISIBLE);

		setTextColor(ResourceHelper.singleton().getColorResource("offline_sp_text_color"));
		setBackground("offline_sp_bg_color_image");

		// The view must be marked ready before loadData, because updateView does nothing until
		// isViewReady is true.
		setViewReady(true);

		loadData(false);
		return fragmentView;
	}

	@Override
	protected String getPoiType() {
		return "service_provider";
	}

	@Override
	public String getTitle() {
		if (getServiceProvider() != null) {
			return getServiceProvider().getServiceName();
		} else {
			return super.getTitle();
		}
	}

	@Override
	public void loadDataImpl(boolean forceReload) {

		ServiceProvider sp = getServiceProvider();

		// Fetches only when there is no provider yet or the provider is not virtual. A virtual
		// provider just has its loading dialog dismissed.
		if (sp == null || !sp.isVirtual()) {
			Hashtable<String, String> params = new Hashtable<String, String>();

			params.put("serviceProviderID", "" + serviceProviderId);

			// The size parameters are sent only when both inherited dimensions are already known.
			if (viewWidth > 0 && viewHeight > 0) {
				params.put("x", Integer.toString(viewWidth));
				params.put("y", Integer.toString(viewHeight));
			}

			String url = URLEngine.parseURL(getResources().getString(R.string.ServiceProvidersGet), params);
			// The id string is the key under DB_TYPE_SERVICE_PROV, and forceReload is passed
			// through. The result arrives in loaded or loadedFail on this view.
			GenericEntityProvider.getEntity(getActivity(), NoSQLDatabase.DB_TYPE_SERVICE_PROV, "" + serviceProviderId, url, GenericEntityProvider.WS_EMBEDDED_OBJECT, this, forceReload);

		} else {
			dismissLoadingProgressDialog();
			Log.e(TAG, "loadSP: spId is null ");
		}
	}

	@Override
	public void loaded(EntityMap em) {

		// sp is read before the branch. On a first load it is null, so a new provider is parsed
		// and the opportunities step below is skipped. Later loads update the existing provider in
		// place and refresh its opportunities.
		ServiceProvider sp = getServiceProvider();

		if (sp == null) {
			setServiceProvider(ServiceProvider.parseServiceProvider(em, false));
		} else {
			sp.update(em, true);
		}
		// Runs after the provider is set, so the base class works on the new or updated item.
		super.loaded(em);

		if (sp != null && em.has("opportunities")) {
			List<Opportunity> opportunities = Opportunity.parse(em.getArray("opportunities"));

			sp.setOpportunities(opportunities);
		}

		updateView();
	}

	@Override
	public void loadedFail(String errorMessage) {
		// Only the progress dialog is closed, and the view keeps whatever it showed before.
		dismissLoadingProgressDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restored only when there is saved state. Otherwise the values set by the factory
			// stand.
			serviceProviderId = savedInstanceState.getInt(PROP_SERVICE_PROV_ID);
			simpleMode = savedInstanceState.getBoolean(PROP_SIMPLE_MODE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(PROP_SERVICE_PROV_ID, serviceProviderId);
		outState.putBoolean(PROP_SIMPLE_MODE, simpleMode);

	}

	/**
	 * setItem stores the provider for the base class. The id mirrors it, and a null provider
	 * leaves -1 to be sent on the next load.
	 */
	public void setServiceProvider(ServiceProvider serviceProvider) {

		setItem(serviceProvider);

		if (serviceProvider != null) {
			this.serviceProviderId = serviceProvider.getId();
		} else {
			this.serviceProviderId = -1;
		}
	}

	@Override
	protected void setTextColor(int color) {
		super.setTextColor(color);

		// tvDescription is inherited and is colored here in addition to what the base class
		// colors.
		tvDescription.setTextColor(color);

	}

	@Override
	public void updateView() {
		super.updateView();
		// super.updateView runs in every case, but the provider-specific filling waits until
		// createView has marked the view ready.
		if (isViewReady()) {

			final ServiceProvider serviceProvider = getServiceProvider();

			if (serviceProvider != null) {
				tvTitle.setText(serviceProvider.getServiceName());
				tvDescription.setText(serviceProvider.getDescription());

				// Tapping the title line opens the more-detail view only when the provider has
				// detail items. Otherwise the tap does nothing.
				fragmentView.findViewById(R.id.llTitleLine).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (serviceProvider.getDetailItems() != null && serviceProvider.getDetailItems().size() > 0) {
							BaseClickListener.changeFragment(ServiceProviderMoreDetailView.newInstance(serviceProvider), getActivity(), null, true);
						}
					}
				});

				// An external link takes precedence for the button: it shows the link text and
				// opens the web view. Without a link, opportunities make the button open
				// promotions instead. With neither, the button keeps its layout state.
				if (serviceProvider.getExternalLink_url() != null) {
					tvAddToDo.setText(serviceProvider.getExternalLink_text());

					ImageLoader.BgViewTarget bgvt = new ImageLoader.BgViewTarget(ivIWantIt);
					ImageLoader.loadImage(ResourceHelper.singleton().getResource("Iwantit_Button"), null, bgvt, ivIWantIt.getContext());
					ivIWantIt.setClickable(true);
					ivIWantIt.setOnClickListener(openViewClickListener);

					moveFabUp(R.dimen.fab_margin_bottom_with_button);
					vIWantIt.setVisibility(View.VISIBLE);

					// In the link case, the two subtitles still open promotions whenever
					// opportunities exist.
					if (serviceProvider.getOpportunities() != null && serviceProvider.getOpportunities().size() > 0) {
						fragmentView.findViewById(R.id.tvSubtitle).setOnClickListener(openOpportunitiesClickListener);
						fragmentView.findViewById(R.id.tvSubtitle2).setOnClickListener(openOpportunitiesClickListener);
					}
				} else if (serviceProvider.getOpportunities() != null && serviceProvider.getOpportunities().size() > 0) {

					Map<String, java.util.ArrayList<Map<String, Object>>> attrfields = getItem().getAttributedFields();

					// When the item has no attributed fields, the promotions button stays hidden
					// even though opportunities exist.
					if (attrfields != null) {
						java.util.ArrayList<Map<String, Object>> promode = attrfields.get("promotions");
						tvAddToDo.setText(AttributedFieldUtils.buildSpannable(promode, getItem()), TextView.BufferType.SPANNABLE);
						com.joanzapata.iconify.Iconify.addIcons(tvAddToDo);

						ImageLoader.BgViewTarget bgvt = new ImageLoader.BgViewTarget(ivIWantIt);
						ImageLoader.loadImage(ResourceHelper.singleton().getResource("Iwantit_Button"), null, bgvt, ivIWantIt.getContext());
						ivIWantIt.setClickable(true);
						ivIWantIt.setOnClickListener(openOpportunitiesClickListener);

						moveFabUp(R.dimen.fab_margin_bottom_with_button);
						vIWantIt.setVisibility(View.VISIBLE);
					}

				}

				// Shows up to five action circles. Each nested check reveals the next layout only
				// when the list is long enough: a list of three fills circles 1 to 3, and entries
				// past the fifth are ignored.
				java.util.ArrayList<Map<String, Object>> highLightedActionsList = serviceProvider.getHighLightedActionsList();

				if (highLightedActionsList != null && highLightedActionsList.size() != 0) {
					fragmentView.findViewById(R.id.panel_highlighted_actions).setVisibility(View.VISIBLE);
					fragmentView.findViewById(R.id.panel_highlighted_actions_separator).setVisibility(View.VISIBLE);

					Map<String, Object> m = getServiceProvider().getHighLightedActionsList().get(0);

					TextView spTextView = (TextView) fragmentView.findViewById(R.id.action_cercle_1);
					TextView spTextLabelView = (TextView) fragmentView.findViewById(R.id.action_text_1);
					formatAction(spTextView, spTextLabelView, m);

					if (highLightedActionsList.size() > 1) {
						fragmentView.findViewById(R.id.action_layout_2).setVisibility(View.VISIBLE);

						m = getServiceProvider().getHighLightedActionsList().get(1);
						spTextView = (TextView) fragmentView.findViewById(R.id.action_cercle_2);
						spTextLabelView = (TextView) fragmentView.findViewById(R.id.action_text_2);
						formatAction(spTextView, spTextLabelView, m);

						if (highLightedActionsList.size() > 2) {
							fragmentView.findViewById(R.id.action_layout_3).setVisibility(View.VISIBLE);

							m = getServiceProvider().getHighLightedActionsList().get(2);
							spTextView = (TextView) fragmentView.findViewById(R.id.action_cercle_3);
							spTextLabelView = (TextView) fragmentView.findViewById(R.id.action_text_3);
							formatAction(spTextView, spTextLabelView, m);

							if (highLightedActionsList.size() > 3) {
								fragmentView.findViewById(R.id.action_layout_4).setVisibility(View.VISIBLE);

								m = getServiceProvider().getHighLightedActionsList().get(3);
								spTextView = (TextView) fragmentView.findViewById(R.id.action_cercle_4);
								spTextLabelView = (TextView) fragmentView.findViewById(R.id.action_text_4);
								formatAction(spTextView, spTextLabelView, m);

								if (highLightedActionsList.size() > 4) {
									fragmentView.findViewById(R.id.action_layout_5).setVisibility(View.VISIBLE);

									m = getServiceProvider().getHighLightedActionsList().get(4);
									spTextView = (TextView) fragmentView.findViewById(R.id.action_cercle_5);
									spTextLabelView = (TextView) fragmentView.findViewById(R.id.action_text_5);
									formatAction(spTextView, spTextLabelView, m);
								}
							}
						}
					}

				} else {
					// A null or empty list hides the action panel and its separator.
					fragmentView.findViewById(R.id.panel_highlighted_actions).setVisibility(View.GONE);
					fragmentView.findViewById(R.id.panel_highlighted_actions_separator).setVisibility(View.GONE);
				}

			}

		}
	}

}
