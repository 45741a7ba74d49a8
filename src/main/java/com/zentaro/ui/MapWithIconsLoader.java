/*
 * Downloads each distinct POI icon through Picasso and sets up the map with the POIs only once
 * every download has finished or failed. loadMarkers queues one ImageLoader target per new icon
 * URL and counts it in pendingCount; each target callback decrements the count and retries the
 * setup, which runs only at zero. The loader passes itself to the map setup, getIcon turns a
 * finished download into a marker icon by URL, and the resulting marker table goes to the
 * PopupAdapter.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.utils.POI;
import com.zentaro.utils.POIList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Hashtable;

public class MapWithIconsLoader {

    public static final String TAG = "MapWithIconsLoader";

    /**
     * One loader per icon URL; the table keeps each target referenced while Picasso works, and a
     * failed URL stays here with a null bitmap, so it is not retried.
     */
    Hashtable<String, ImageLoader> loaders = new Hashtable<String, ImageLoader>();

    /**
     * Downloads started but not yet reported back; the map is set up only when this is zero.
     */
    int pendingCount = 0;

    POIList pois;

    GoogleMap map;
    PopupAdapter popupAdapter;

    double lat, lng;
    boolean loadCustomIcons = false;

    public MapWithIconsLoader(GoogleMap map, double lat, double lng, POIList pois, PopupAdapter popupAdapter) {
        this.map = map;
        this.lat = lat;
        this.lng = lng;
        this.pois = pois;
        this.popupAdapter = popupAdapter;
    }

    private void setupMap() {
        setupMap(true);
    }

    private void setupMap(boolean showInfoWindow) {
        // Example: two icons queued give 2; the call at the end of loadMarkers is skipped, the
        // first callback leaves 1 and skips, and the second reaches 0 and builds the map.
        if (pendingCount == 0) {
            Hashtable<String, MapElement> mapElements = ZentaroMapV2.setupMapWithPois(map, lat, lng, pois, this,
                    showInfoWindow);
            if (popupAdapter != null) {
                popupAdapter.setMapElements(mapElements);
            }
        }
    }

    /**
     * Returns null for an unknown URL or a failed download; the descriptor is built from the
     * bitmap on first request and then cached in the loader.
     */
    public BitmapDescriptor getIcon(String url) {
        ImageLoader loader = loaders.get(url);
        BitmapDescriptor icon = null;
        if (loader != null) {
            if (loader.icon == null && loader.bitmap != null) {
                loader.icon = BitmapDescriptorFactory.fromBitmap(loader.bitmap);
            }
            icon = loader.icon;
        }
        return icon;
    }

    public boolean isLoadCustomIcons() {
        return loadCustomIcons;
    }

    public void loadMarkers(Activity ctxt, boolean showInfoWindow) {
        loadMarkers(ctxt, true, showInfoWindow);
    }

    /**
     * @param showInfoWindow  - passed on to the map setup to control the markers' info windows.
     */
    public void loadMarkers(Activity ctxt, boolean loadCustomIcons, boolean showInfoWindow) {
        this.loadCustomIcons = loadCustomIcons;
        if (loadCustomIcons) {
            // Load all Pois marker icon urls
            ArrayList<ImageLoader> imageloaders = new ArrayList<ImageLoader>();
            for (POI poi : pois.getPois()) {
                String url = poi.icon;
                // URLs shared by several POIs get one loader, since the table is keyed by URL.
                if (url != null && url.length() > 0) {
                    ImageLoader loader = loaders.get(url);
                    // only (re)load icons that are unknown or whose bitmap was recycled
                    if (loader == null || (loader.bitmap != null && loader.bitmap.isRecycled())) {
                        loader = new ImageLoader(url);
                        loaders.put(url, loader);
                        imageloaders.add(loader);
                        pendingCount++;
                    }
                }
            }
            // load all image urls asynchronously
            for (int i = 0; i < imageloaders.size(); i++) {
                ImageLoader loader = imageloaders.get(i);
                Picasso.with(ctxt).load(loader.getKey()).into(loader);
            }
        }
        // With nothing new to fetch the count is already zero and the map is set up at once;
        // otherwise the last callback does it.
        setupMap(showInfoWindow);
    }

    /**
     * Cancels the request of every loader in the table, finished ones included.
     */
    public void onDestroy(Context ctxt) {
        for (ImageLoader loader : loaders.values()) {
            Picasso.with(ctxt).cancelRequest(loader);
        }
    }

    /**
     * A failure still counts down so the map gets built; both callbacks pass true for
     * showInfoWindow whatever loadMarkers received.
     */
    public synchronized void onImageFailed(Drawable drawable) {
        pendingCount--;
        setupMap();
    }

    public synchronized void onImageLoaded(Bitmap image, String key) {
        pendingCount--;
        Log.d(TAG, "Loaded icon key: '" + key + "' remaining: " + pendingCount);
        setupMap();
    }

    public class ImageLoader implements Target {
        Bitmap bitmap;
        String key;
        BitmapDescriptor icon;

        public ImageLoader(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            onImageFailed(drawable);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            this.bitmap = bitmap;
            onImageLoaded(bitmap, key);
        }

        @Override
        public void onPrepareLoad(Drawable placeholder) {
        }
    }
}
