/*
 * Shows a single recorded track on a map together with its distance, speeds and elapsed time. The
 * route factory stores the TrackRoute in mShowItem. onCreateView binds the views, fills them
 * through showTrackRoute and starts loading the map asynchronously. onMapReady then keeps the map
 * and, when a route is set, drawTrackRouteUI adds the START and END markers, a tile overlay built
 * from the waypoints, and a camera move fitted to the route's bounds. The location layer is
 * switched on when permission is granted after the map exists, or in onMapReady when no route is
 * set and permission was already granted. Each MapView lifecycle call is forwarded from the
 * matching fragment callback.
 */
package com.zentaro.ui.widgets;

import android.Manifest;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.Category;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.tracking.ColoredPolylineTileOverlay;
import com.zentaro.tracking.TrackRoute;
import com.zentaro.tracking.TrackWaypoint;
import com.zentaro.tracking.TrackerService;
import com.zentaro.ui.Util;
import com.zentaro.ui.fragments.CategoryBaseFragment;
import com.zentaro.ui.fragments.TrackListView;
import com.zentaro.utils.ActionListener;

import java.io.File;
import java.util.List;

/**
 * Fragment showing a recorded track route on a map together with its statistics
 */
public class TrackViewFragment extends CategoryBaseFragment implements OnMapReadyCallback {
    private static String TAG = "TrackViewFragment";

    /**
     * Factory
     */
    public static CategoryBaseFragment newInstance(TrackRoute trackRoute, Category category) {
        // Refresh is turned off and initialize gets an empty title and null description and
        // category; the route and category are then set directly. Setting mShowItem here is what
        // makes onCreateView and onMapReady show a route.
        TrackViewFragment fragment = new TrackViewFragment();
        fragment.setRefreshEnabled(false);
        initialize(fragment, "", null, null);
        fragment.mShowItem = trackRoute;
        fragment.setCategory(category);

        return fragment;
    }

    /**
     * Factory
     */
    public static CategoryBaseFragment newInstance(String title, String description, Category category) {
        CategoryBaseFragment fragment = new TrackViewFragment();
        // This factory leaves mShowItem null, so the map shows no route and only the user's
        // location once permission is granted.
        fragment.setLeftButtonType(3);
        fragment.setRefreshEnabled(false);
        initialize(fragment, title, description, category);
        return fragment;
    }
    private View fragmentView;

    private TrackRoute mShowItem;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvDistance;
    private TextView tvDistanceLabel;
    private TextView tvTopSpeed;
    private TextView tvTopSpeedLabel;
    private TextView tvAvgSpeed;
    private TextView tvAvgSpeedLabel;

    private Chronometer mChrono;
    private TextView tvTimeLabel;

    private com.google.android.gms.maps.GoogleMap mMap;
    private MapView mapView;
    /**
     * Set by the permission callback and read in onMapReady, which covers the case where
     * permission is granted before the map is ready.
     */
    private boolean showLocationAllowed = false;

    private void showTrackRoute(TrackRoute trackRoute) {
        Log.i(TAG, "NAME:" + trackRoute.getName());
        // The base is set so that the chronometer, which counts from elapsedRealtime in
        // milliseconds, displays the route's total time; a total of 90000 ms shows 01:30.
        mChrono.setBase(SystemClock.elapsedRealtime() - trackRoute.getTotalTime());
        tvTitle.setText(trackRoute.getName());
        // The start time is formatted with the formatter shared by TrackListView.
        tvSubtitle.setText(TrackListView.format.format(trackRoute.getStartTime().getTime()));
        updateTrackInfo(trackRoute);
    }

    private FloatingActionButton fabRecord;

    /**
     * Builds a share icon tinted with the offline floating-action colour resource and sets it on
     * fabRecord at action-bar size.
     */
    private void updateFabButton() {
        FontAwesomeIcons iconName = FontAwesomeIcons.fa_share;

        IconDrawable icon = new IconDrawable(getActivity(), iconName)
                .color(ResourceHelper.singleton().getColorResource("offline_floatingAction_fg_color"));

        // Update fab icon
        fabRecord.setImageDrawable(icon.actionBarSize());
    }

    /**
     * Does nothing until onMapReady has stored the map, or when there are no waypoints. A START
     * marker goes on the first waypoint. With fewer than two waypoints, the method returns after
     * that marker, with no overlay or camera move.
     */
    public void drawTrackRouteUI(TrackRoute trackRoute) {
        if (mMap != null) {
            // Declared final so the anonymous PointCollection below can return it.
            final List<TrackWaypoint> mWayPoints = trackRoute.getWaypoints();
            if (mWayPoints.isEmpty())
                return;

            //Draw START
            TrackWaypoint beginWaypoint = mWayPoints.get(0);
            mMap.addMarker(new MarkerOptions().position(beginWaypoint.getLatLng()).title("START"));

            //Draw END
            TrackWaypoint endWaypoint = mWayPoints.get(mWayPoints.size() - 1);
            float avgSpeed = (float) trackRoute.getAvgSpeed();

            //Get center
            int size = mWayPoints.size();
            // With a single waypoint the START marker is the only thing drawn.
            if (size < 2)
                return;

            TrackWaypoint waypoint = mWayPoints.get(0);

            double minX = waypoint.getLongitude();
            double maxX = minX;
            double minY = waypoint.getLatitude();
            double maxY = minY;

            //-- Update max and min
            float maxSpeed = (float)trackRoute.getTopSpeed();

            // Half the top speed is passed to the overlay as its mean speed; a top speed of 40
            // gives 20.
            float scaleFactor = (float)trackRoute.getTopSpeed() / 2;

            // Index 0 already seeded the min and max values, so the loop stops at 1; afterwards
            // waypoint holds index 1, which is what the END log line prints.
            for (int i = size - 1; i >= 1; i--) {
                waypoint = mWayPoints.get(i);

                minX = Math.min(waypoint.getLongitude(), minX);
                maxX = Math.max(waypoint.getLongitude(), maxX);
                minY = Math.min(waypoint.getLatitude(), minY);
                maxY = Math.max(waypoint.getLatitude(), maxY);
            }

            //Show END marker
            if (endWaypoint!=null) {
                Log.i(TAG, "Marker END " + endWaypoint + " " + waypoint);
                mMap.addMarker(new MarkerOptions().position(endWaypoint.getLatLng()).title("END"));
            }

            //--
            ColoredPolylineTileOverlay.setMeanSpeed( scaleFactor );
            // Returns the route's own list, so the overlay draws from the same waypoints the route
            // holds.
            ColoredPolylineTileOverlay.PointCollection<TrackWaypoint> pointCollection =
                    new ColoredPolylineTileOverlay.PointCollection<TrackWaypoint>() {
                @Override
                public List<TrackWaypoint> getPoints() {
                    return mWayPoints;
                }
            };

            ColoredPolylineTileOverlay<TrackWaypoint> trackTileProvider =
                    new ColoredPolylineTileOverlay<TrackWaypoint>(getActivity(), pointCollection);
            mMap.addTileOverlay(new TileOverlayOptions().tileProvider(trackTileProvider));

            //Move camera
            double w = (maxX - minX);
            double h = (maxY - minY);
            double margin = 1.5;

            LatLngBounds latLngBound = null;
            try {
                LatLng sw = new LatLng(minY - (h * margin), minX - (w * margin));
                LatLng ne = new LatLng(maxY + (h * margin), maxX + (w * margin));

                latLngBound = new LatLngBounds(sw, ne);
            } catch (Exception e) {
                Log.e(TAG, "LatLngBound", e);
            }

            LatLng center = latLngBound.getCenter();
            double distance = ZentaroMapV2.calculateDistance(latLngBound);

            // Values below 4000 are raised to 4000, so very short routes get the same zoom as a
            // route of that size.
            distance = (distance < 4000) ? 4000 : distance ;

            byte zoomLevel = ZentaroMapV2.zoomLevel(distance);
            Log.d(TAG, "MovingCamera to:"+center+",zoom:"+zoomLevel);
            com.google.android.gms.maps.CameraUpdate cameraUpdate =
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(center,
                            zoomLevel);
            mMap.animateCamera(cameraUpdate);

        }
    }

    /**
     * Returns the app's external files directory through the activity, so the fragment must be
     * attached.
     */
    public File getStorageFolder() {
        return getActivity().getExternalFilesDir(null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //get super view
        super.onCreateView(inflater, container, savedInstanceState);
        //inflate view and save reference
        fragmentView = inflater.inflate(R.layout.track_route_view, container, false);

        tvTitle = (TextView) fragmentView.findViewById(R.id.tvTitle);
        tvSubtitle = (TextView) fragmentView.findViewById(R.id.tvSubtitle);
        tvDistance = (TextView) fragmentView.findViewById(R.id.distance);
        tvDistanceLabel = (TextView) fragmentView.findViewById(R.id.distance_label);
        tvTopSpeed = (TextView) fragmentView.findViewById(R.id.top_speed);
        tvTopSpeedLabel = (TextView) fragmentView.findViewById(R.id.top_speed_label);
        tvAvgSpeed = (TextView) fragmentView.findViewById(R.id.avg_speed);
        tvAvgSpeedLabel = (TextView) fragmentView.findViewById(R.id.avg_speed_label);
        mChrono = (Chronometer) fragmentView.findViewById(R.id.time);
        tvTimeLabel =( TextView) fragmentView.findViewById(R.id.time_label);


        //--------------------------------------------------------------------------------
        //-- Init Track route view
        //--
        mapView = (MapView) fragmentView.findViewById(R.id.location_map);
        // A MapView needs its lifecycle forwarded: onCreate gets the saved state here, and
        // onResume, onPause, onLowMemory and onDestroy are forwarded below.
        mapView.onCreate(savedInstanceState);
        // The map arrives later in onMapReady, which may run before or after the permission
        // callback.
        mapView.getMapAsync(this);
        try {
            com.google.android.gms.maps.MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            Log.e(TAG, "MapsInitializer", e);
        }

        // If the request is cancelled, an alert asks the user to activate GPS. If it is granted,
        // the flag is set and, when the map already exists, the location layer is enabled with its
        // button hidden.
        BaseActivitySupport.requestPermission(getActivity(), new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 1000, new ActionListener() {
            @Override
            public void actionCanceled() {
                Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("activateGPSKey"));
            }

            @Override
            public void actionPerformed() {
                showLocationAllowed = true;
                if (mMap != null) {
                    //Toggle Location service
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.setMyLocationEnabled(true);
                }
            }
        });

        // mShowItem is set only by the route factory; without it no route is shown.
        if (mShowItem != null)
            showTrackRoute(mShowItem);

        TrackerService.checkTrackWay(mShowItem);
        //return the inflated view so the fragment manager can show it
        return fragmentView;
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
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Kept for drawTrackRouteUI and the permission callback, both of which do nothing to the
        // map while it is null.
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // With a route, only the route is drawn and the location layer is not enabled here.
        if (mShowItem != null) {
            drawTrackRouteUI(mShowItem);
        } else {
            if (showLocationAllowed)
                mMap.setMyLocationEnabled(true);
        }
        Log.i("MainActivity", "onMapReady");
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
        Log.i(TAG, "onResume!");

        if (mapView != null) {
            mapView.onResume();
        }
    }


    /**
     * Shows the route's preformatted distance, top speed and average speed strings as they are.
     */
    public void updateTrackInfo(TrackRoute trackRoute) {

        String topSpeed = trackRoute.getFormatTopSpeed();
        Log.d(TAG, "onTrackRouteChange: "+topSpeed);
        tvDistance.setText(trackRoute.getFormatTotalDistance());
        tvTopSpeed.setText(topSpeed);
        tvAvgSpeed.setText(trackRoute.getFormatAvgSpeed());
    }

    @Override
    public void updateView()
    {
        super.updateView();
        // Labels are set only once the view is ready, using the category's translations for each
        // key.
        if (isViewReady()) {
            tvTimeLabel.setText(getCategory().getI18Text("widget_gps_text_timeTrackedKey"));
            tvTopSpeedLabel.setText(getCategory().getI18Text("widget_gps_text_topSpeedKey"));
            tvAvgSpeedLabel.setText(getCategory().getI18Text("widget_gps_text_avgSpeedKey"));
            tvDistanceLabel.setText(getCategory().getI18Text("widget_gps_text_TotalDistanceKey"));
        }
    }
}
