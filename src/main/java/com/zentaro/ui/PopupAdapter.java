/*
 * Supplies the map's info window contents for each marker: a popup with the marker's title and
 * snippet, plus a logo looked up by marker id in the MapElement table that setMapElements
 * installs. A logo that loads later re-shows the open window through MarkerCallback.
 */
package com.zentaro.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zentaro.main.R;
import com.squareup.picasso.Callback;

import java.util.HashMap;
import java.util.Hashtable;

public class PopupAdapter implements GoogleMap.InfoWindowAdapter {
    Hashtable<String, MapElement> mapElements;

    private LayoutInflater inflater = null;
    private HashMap<String, View> contentsCache = new HashMap<String, View>();
    private Context ctxt = null;

    /**
     * Icon size in pixels, read from dimension resources in the constructor.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;

    public PopupAdapter(Context ctxt, LayoutInflater inflater) {
        this.ctxt = ctxt;
        this.inflater = inflater;
        this.mapElements = mapElements;
        iconWidth = ctxt.getResources().getDimensionPixelSize(R.dimen.ballon_icon_width);
        iconHeight = ctxt.getResources().getDimensionPixelSize(R.dimen.ballon_icon_height);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Popups are cached by marker.getId() and never rebuilt. A popup keeps its first title,
        // snippet and logo even after setMapElements.
        View popup = contentsCache.get(marker.getId());
        if (popup == null) {
            popup = inflater.inflate(R.layout.popup, null);
            contentsCache.put(marker.getId(), popup);
            TextView tv = (TextView) popup.findViewById(R.id.title);
            tv.setText(marker.getTitle());
            tv = (TextView) popup.findViewById(R.id.snippet);
            tv.setText(marker.getSnippet());

            ImageView iconView = (ImageView) popup.findViewById(R.id.icon);

            // setMapElements must have been called before the first popup is built, since the
            // table is read here without a null check.
            MapElement element = mapElements.get(marker.getId());
            if (element != null && element.logo != null) {
                MarkerCallback callback = new MarkerCallback();
                ImageLoader.loadImage(element.logo, iconView, null, 0, null, false, false, callback);
                // A logo from the memory cache is already drawn; one that arrives later redraws the window.
                callback.marker = marker;
            }
        }

        return (popup);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    public MapElement getMapElement(String key) {
        return mapElements.get(key);
    }

    public Hashtable<String, MapElement> getMapElements() {
        return mapElements;
    }

    public void setMapElements(Hashtable<String, MapElement> mapElements) {
        this.mapElements = mapElements;
    }

    /**
     * On success it calls marker.showInfoWindow() only when a marker is set and marker.isInfoWindowShown() is true. With no
     * marker it does nothing.
     */
    static class MarkerCallback implements Callback {
        Marker marker = null;

        @Override
        public void onError() {
            // Only logs; the popup stays without a logo and the window is not redrawn.
            Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
        }

        @Override
        public void onSuccess() {
            // The map draws the info window as a static image, so showing it again is what makes
            // the new logo appear; closed windows stay closed.
            if (marker != null && marker.isInfoWindowShown()) {
                marker.showInfoWindow();
            }
        }
    }
}
