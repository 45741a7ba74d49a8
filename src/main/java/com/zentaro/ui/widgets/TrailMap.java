/*
 * Shows a large trail-map image as zoomable tiles and places markers on it, grouped by type.
 * loadData leads to loadDataImpl, which fetches the map entity by category; loaded() stores the
 * map info and type list, picks the starting types, sets up the tiles once, shows or hides the
 * floating button and calls updateView to rebuild the markers. The floating button opens a dialog
 * that replaces the shown type. Tapping a marker centres the map and opens a callout that can open
 * a detail screen. A second path (doRequest, connectionSucceeded, initPoints) places pins from a
 * JSON object keyed "0", "1" and so on.
 */
package com.zentaro.ui.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.maps.tiles.TileMapView;
import com.maps.tiles.markers.MarkerClickListener;
import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.DetailItem;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.mapviewer.MapSurface;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.TrailMapCallout;
import com.zentaro.ui.fragments.CategoryBaseFragment;
import com.zentaro.ui.fragments.ServiceProviderMoreDetailView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TrailMap extends CategoryBaseFragment {
	
	View rootView;
	/**
	 * Built in code in onCreateView rather than taken from the layout, then added to the flMain
	 * frame.
	 */
	TileMapView mapView;
	
	/**
	 * The "result" object of the loaded entity, holding image size, zoom levels, "imageLocal",
	 * "types" and "filterActive".
	 */
	Map<String, Object> mapInfo;
	/**
	 * Entries of mapInfo's "types"; each is read for "name", "view_on_start" and "points".
	 */
	ArrayList<Map<String, Object>> typeList;
	
	String tileType = "tile";
	boolean showTiles = true;
	
	int virtualWidth = 1000;
	int virtualHeight = 1000;
	int defaultZoom = 1;

	int pinState = -1;
	
	/**
	 * Added to the 4x-scaled coordinates in initPoints; onCreateView overwrites them with -30 and
	 * 4.
	 */
	public int x_offset = 0;
	public int y_offset = 0;

    /**
     * Type-group codes from the point JSON; initPoints picks a pin image at index type_group * 3,
     * and only the two lift/slope groups add a status offset to it.
     */
    public static final int TYPE_CABLE_LIFT = 0;
    public static final int TYPE_SLOPES = 1;
	public static final int TYPE_RESTAURANT = 6;
	public static final int TYPE_SKISCHOOL = 7;
	public static final int TYPE_SOS = 8;
	public static final int TYPE_PARKING = 9;

	/**
	 * Every ImageView added as a marker by initPoints or enableTypeMarkers, kept so removeMarkers
	 * can take each one off the map.
	 */
	ArrayList<ImageView> markerViews = new ArrayList<>();
	
	/**
	 * Indices into typeList whose markers are shown; filled from "view_on_start" on first load and
	 * set to a single index by the type dialog.
	 */
	ArrayList<Integer> selectedTypeIndices = new ArrayList<>();

	/**
	 * Set once tile levels are added so initTileView does not add them again; loadDataImpl resets
	 * it so a reload sets the map up afresh.
	 */
	private boolean initializedTile = false;
    private FloatingActionButton bFab;
	
	public static CategoryBaseFragment newInstance(String title, String subtitle, Category category) {
		TrailMap fragment = new TrailMap();
		initialize(fragment, title, subtitle, category);
		return fragment;
	}
	
	public TrailMap() {
		super();
		setTopbar(false); //Trail Maps screen doesn't have a Topbar.
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Offsets and pin state are set here, before any data arrives, so initPoints always sees
		// these values.
		x_offset = -30;
		y_offset = 4;
		pinState = 0;


		rootView = inflater.inflate(R.layout.trail_map, container, false);
		mapView = new TileMapView(getActivity());
		FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.flMain);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		frameLayout.addView(mapView, params);

		bFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		// The button's colours come from named colour resources; the ripple is made transparent.
		bFab.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper.singleton().getColorResource("offline_floatingAction_bg_color")));
		bFab.setRippleColor(Color.TRANSPARENT);
		bFab.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_chevron_up).color(ResourceHelper.singleton().getColorResource
				("offline_floatingAction_fg_color")).actionBarSize());
		bFab.setOnClickListener(selectTypeAction);

		// Not a reload; the entity is delivered later through loaded().
		loadData(false);
		return rootView;
	}
	
	/**
	 * Runs at most once per load, and only when the view is ready and mapInfo has arrived; callers
	 * may call it early, and it does nothing until both hold. For maxZoom 3, the loop adds scale 1
	 * with "_x3" tiles, 0.5 with "_x2" and 0.25 with "_x1", each with the path of the single full
	 * image.
	 */
	public void initTileView() {
        if (!initializedTile) {
            if (isViewReady()) {
                if (mapInfo != null) {
                    int imageWidth = ResourceHelper.getSafeInt(mapInfo.get("imageWidth"));
                    int imageHeight = ResourceHelper.getSafeInt(mapInfo.get("imageHeight"));
                    final int maxZoom = ResourceHelper.getSafeInt(mapInfo.get("maxZoomLevel"));
                    String imageLink = ResourceHelper.getSafeString(mapInfo.get("imageLocal"));


                    mapView.setSize(imageWidth, imageHeight);
                    for (int i = 0; i < maxZoom; i++) {
                        mapView.addDetailLevel(1f / (1L << i),
                                "offline/maps/" + imageLink + "_x" + (maxZoom - i) + "_%row%_%col%.jpg",
                                "offline/maps/" + imageLink + ".jpg");
                    }
                    mapView.setScaleLimits(0.0, maxZoom + 1);

                    final int trailImageWidth = imageWidth;
                    final int trailImageHeight = imageHeight;
                    // The view has no size until layout, so the starting scale is computed in a
                    // one-shot layout callback. Taking the larger ratio makes the image cover both
                    // the width and the height. For a 1080x1920 area and a 4000x3000 image, scaleW
                    // is 0.27 and scaleH is 0.64, so 0.64 is used; a zero result, from an
                    // unmeasured view, is skipped.
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                public void onGlobalLayout() {
                                    //We only want to be called once, so after the first call, we can unregister this listener
                                    if (mapView.getViewTreeObserver().isAlive()) {
                                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                    double scaleW = 1.0 * mapView.getWidth() / trailImageWidth;
                                    double scaleH = 1.0 * rootView.getHeight() / trailImageHeight;
                                    //Keep the biggest of the scales
                                    double scaleFinal = Math.max(scaleW, scaleH);
                                    if (scaleFinal > 0) {
                                        mapView.setScale(scaleFinal);
                                    }
                                }
                            }
                    );
                    // Set right after the listener is registered, before layout runs, so a second
                    // call does not register another listener.
                    initializedTile = true;
                }
            }
        }
	}

	/**
	 * Called after each load. It retries the tile setup in case data arrived before the view was
	 * ready, then drops every marker and re-adds those of each selected type.
	 */
	public void updateView() {
		super.updateView();
		if (isViewReady()) {
			initTileView();
			removeMarkers();
			if (typeList != null) {
				for (int i=0; i< selectedTypeIndices.size(); i++) {
					enableTypeMarkers(selectedTypeIndices.get(i));
				}
			}
		}
	}

	/**
	 * With no category, nothing is requested. The URL is built by substituting categoryID into the
	 * TrailMapGet template; this fragment is passed as the receiver, so the entity comes back
	 * through loaded().
	 */
	@Override
	public void loadDataImpl(boolean reloading) {
		Category category = getCategory();
		if (category != null) {
			initializedTile = false;

			String categoryID = category.getId();
			Hashtable<String, String> externalLinks = new Hashtable<>();
			externalLinks.put("categoryID", categoryID);
			String trailMapAddress = URLEngine.parseURL(getResources().getString(R.string.TrailMapGet), externalLinks);
			GenericEntityProvider.getEntity(getActivity(), NoSQLDatabase.DB_TYPE_TRAILMAP, "" + categoryID, trailMapAddress,
					GenericEntityProvider.WS_EMBEDDED_OBJECT, TrailMap.this, reloading);

		}
	}

	@Override
	public void loaded(EntityMap entity) {
		// Expects "result" to be a map; "types" inside it, when present, must be a list of maps.
		mapInfo = (Map<String, Object>) entity.get("result");

		typeList = (ArrayList<Map<String, Object>>) mapInfo.get("types");
		//Create a default type of marker that will be shown.
		if (typeList != null && selectedTypeIndices.size() == 0) {
			selectedTypeIndices.clear();
			for (int i = 0; i < typeList.size(); i++) {
				if ((Boolean) typeList.get(i).get("view_on_start")) {
					selectedTypeIndices.add(i);
				}
			}
		}
		initTileView();
		Integer filterActive;
		// A non-zero "filterActive" shows the type-filter button; zero hides it.
		filterActive = (Integer) ResourceHelper.getSafeInt(mapInfo.get("filterActive"));
		if (filterActive != null && filterActive != 0) {
			bFab.setVisibility(View.VISIBLE);
		} else {
			bFab.setVisibility(View.GONE);
		}

		// The base class handles the entity first, then markers are rebuilt for the current
		// selection.
		super.loaded(entity);
		updateView();
	}
	
	/**
	 * Shows a progress dialog and requests the TrailMap URL with the given type; the response
	 * arrives at connectionSucceeded because this fragment is the listener.
	 */
	private void doRequest(int type) {
		showLoadingProgressDialog(this.getActivity());
		Log.d("Marker Event", "marker tag = " + rootView.getTag());
		Hashtable<String, String> extraLinks = new Hashtable<String, String>();
		extraLinks.put("type", "" + type);

		String url = URLEngine.parseURL(getResources().getString(R.string.TrailMap), extraLinks);

		ConnectionRequest request = new ConnectionRequest(1, url,
				this);
		ServerRequestSolver.singleton().request(request);
		
	}
	
	private void removeMarkers() {
		for (int i=0; i< markerViews.size(); i++) {
			mapView.removeMarker(markerViews.get(i));
		}
		markerViews.clear();
	}
	
	/**
	 * Keys must run "0", "1", "2" and so on; parsing stops at the first missing index. A bad point
	 * is logged and skipped, while a failure of the whole object is rethrown for
	 * connectionSucceeded to catch. For a slope point with status "open", pinIndex is 1*3+1 = 4; a
	 * restaurant is 6*3 = 18. A point at (0,0) gets no marker. Coordinates are scaled by 4, so x =
	 * 100 is placed at 400 - 30 = 370.
	 */
	public void initPoints(String jsonData) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonData);
			int pinIndex = 0;
			int iterator = 0;

			boolean hasIndex = jsonObject.has(""+iterator);
			while (hasIndex) {
				JSONObject jsonPoint = jsonObject.getJSONObject(""+iterator);
				// Process each point
				try {
					int x = jsonPoint.getInt("x");
					int y = jsonPoint.getInt("y");
					int type_group = jsonPoint.getInt("type_group");
					pinIndex = type_group * 3;
					if (type_group == TYPE_CABLE_LIFT || type_group == TYPE_SLOPES) {
						String status = jsonPoint.getString("status");
						if (TextUtils.equals("open", status)) {
							pinIndex +=1;
						} else if (TextUtils.equals("closed", status)) {
							pinIndex +=2;
						}						
					}
					if (x!=0 || y!=0) {
						Log.d("BaseFragment", "Point x,y:" + x + "," + y );
						ImageView imageView = new ImageView(getActivity());
						imageView.setImageResource(MapSurface.imagesPerType[pinIndex]);
						imageView.setTag("Point");
						markerViews.add(imageView);
						mapView.addMarker(imageView, 4*x + x_offset, 4*y + y_offset, -.5f, -1f);
					}
				} catch (Exception ex) {
					Log.e("BaseFragment", "Can't parse index "+ iterator, ex);
				}				
				iterator ++;
				hasIndex  = jsonObject.has(""+iterator);
			}				
		} catch (Exception ex) {
			Log.e("BaseFragment", "Exception parsing installations ", ex);
			throw new RuntimeException(ex);
		}				
	}

	/**
	 * Adds one marker per point of the chosen type. Icons whose value does not start with "http"
	 * use the bundled general pin; the others are loaded from their URL. The point map is stored
	 * as the view's tag for markerClickListener to read.
	 */
	private void enableTypeMarkers(int selectTypeIndex) {
		//Enable the markers that are asked.
		ArrayList<Map<String, Object>> points = (ArrayList<Map<String, Object>>) typeList.get(selectTypeIndex).get("points");
		int pointWidth = (int) getActivity().getResources().getDimension(R.dimen.trail_pin_width);
		int pointHeight = (int) getActivity().getResources().getDimension(R.dimen.trail_pin_height);

		for (Map<String, Object> point : points) {
			Integer pointX = ResourceHelper.getSafeInt(point.get("x"));
			Integer pointY = ResourceHelper.getSafeInt(point.get("y"));
			String pointTypeGroup = ResourceHelper.getSafeString(point.get("type"));
			String pointTypeVerbose = ResourceHelper.getSafeString(point.get("type_group"));
			Integer pointTypeId = ResourceHelper.getSafeInt(point.get("type_id"));
			String pointName = ResourceHelper.getSafeString(point.get("name"));
			String pointImage = ResourceHelper.getSafeString(point.get("iconImage"));
			String pointStatus = ResourceHelper.getSafeString(point.get("status"));
			
			ImageView imageView = new ImageView(this.getActivity());
			if (!pointImage.startsWith("http")) {
				ImageLoader.loadResourceImage("offline_pin_general", imageView);
			} else {
				ImageLoader.loadImage(pointImage, imageView);
			}
			imageView.setTag(point);
			markerViews.add(imageView);
			mapView.addMarker(imageView, pointX, pointY, -.5f, -1f);
			//Needs to be done after adding the view to avoid using default size.
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = pointWidth;
			params.height = pointHeight;
			imageView.setLayoutParams(params);
		}
		mapView.addMarkerListener(markerClickListener);

	}

	/**
	 * The progress dialog is dismissed before parsing. A parse failure is passed to
	 * connectionFailed, so the base class handles it like a failed request.
	 */
	@Override
	public void connectionSucceeded(ConnectionResponse response) {
		Log.d("BaseFragment", "connection succeeded: " + response.getTextData());
		dismissLoadingProgressDialog();			

		try {
			initPoints(response.getTextData());
		} catch (Exception ex) {
			Log.e("BaseFragment", "Exception parsing installations ", ex);
			connectionFailed(response);
		}			
	}

	/**
	 * Lists every type name in a dialog. Picking one replaces the selection with that single index
	 * and redraws only its markers.
	 */
	public View.OnClickListener selectTypeAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (typeList != null && typeList.size() > 0) {
				String[] listTitles = new String[typeList.size()];
				for (int i=0; i< listTitles.length; i++) {
					listTitles[i] = (String) typeList.get(i).get("name");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("");
				builder.setItems(listTitles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						selectedTypeIndices.clear();
						selectedTypeIndices.add(which);
						removeMarkers(); //Assumes we only render one group at a time
						enableTypeMarkers(which);
					}
				});
				builder.show();
			}
		}
	};

	/**
	 * Logs each URL and returns false, so the WebView loads the URL itself.
	 */
	private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("url: " + url);
            return false;
        }
    };

	/**
	 * Reads the point map kept in the marker's tag, centres the map on it and shows a callout with
	 * its name. When the point has "details", tapping the callout opens a detail screen built from
	 * a header item (type 0) followed by one type-1 item per detail, using "name" as title and
	 * "value" as subtitle.
	 */
	private MarkerClickListener markerClickListener = new MarkerClickListener() {
		public void onMarkerTap(View view, int x, int y) {
			Map<String, Object> point = (Map<String, Object>) view.getTag();
			if (point != null) {
				Integer pointX = ResourceHelper.getSafeInt(point.get("x"));
				Integer pointY = ResourceHelper.getSafeInt(point.get("y"));
				String pointName = ResourceHelper.getSafeString(point.get("name"));
				final ArrayList details = (ArrayList) point.get("details");

				mapView.moveToAndCenter(pointX, pointY);

				TrailMapCallout callout = new TrailMapCallout(getContext());
				if (details != null && details.size() > 0) {
					callout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ServiceProvider spDetail = new ServiceProvider();
							ArrayList<DetailItem> detailItems = new ArrayList<DetailItem>();
							DetailItem detailHeader = new DetailItem();
							detailHeader.setType(0); //header

							detailHeader.setTitle("");
							detailItems.add(detailHeader);
							Map<String, Object> detail;							
							for (Iterator iterator = details.iterator(); iterator.hasNext();) {
								detail = (Map<String, Object>) iterator.next();
								DetailItem detailInfo = new DetailItem();
								detailInfo.setType(1);
								detailInfo.setTitle(ResourceHelper.getSafeString(detail.get("name")));
								detailInfo.setSubtitle(ResourceHelper.getSafeString(detail.get("value")));
								detailItems.add(detailInfo);										
							}
							spDetail.setDetailItems(detailItems);


							ServiceProviderMoreDetailView fragment = ServiceProviderMoreDetailView.newInstance(spDetail);
							BaseClickListener.changeFragment(fragment, getActivity(), null, true);
						}
					});
				}
				mapView.addCallout(callout, pointX, pointY, -.5f, -1f);
				callout.transitionIn();
				callout.setTitle(pointName);
			}
		}
	};

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
