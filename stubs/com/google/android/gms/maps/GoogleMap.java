// Stand-in for Google Maps' GoogleMap: holds markers, polylines, tile overlays and the camera, and fires the listeners set on it.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    final UiSettings uiSettings;
    CameraPosition camera;
    boolean myLocationEnabled;
    InfoWindowAdapter infoWindowAdapter;
    OnMapClickListener mapClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    Marker infoWindowMarker;
    private final MapView view;
    private int nextId;
    private final Marker.Host host = new Marker.Host() {
        public void showInfoWindow(Marker m) { if (markers.contains(m)) { infoWindowMarker = m; view.showInfoWindow(m); } }
        public void hideInfoWindow(Marker m) { if (infoWindowMarker == m) { infoWindowMarker = null; view.showInfoWindow(null); } }
        public boolean isInfoWindowShown(Marker m) { return infoWindowMarker == m; }
    };

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        uiSettings = options != null ? options.ui : new UiSettings();
        camera = options != null && options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    /**
     * Only the flag is stored here and nothing is drawn for it, while Google Maps shows the
     * my-location layer and throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void moveCamera(CameraUpdate update) { camera = update.position; view.cameraChanged(); }
    /**
     * The update is applied at once, with no animation, while Google Maps animates the camera to
     * it.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + nextId++, options, host);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        view.invalidate();
        return p;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(options);
        tileOverlays.add(t);
        view.cameraChanged();
        return t;
    }

    /** Removes every marker, polyline and tile overlay. */
    public void clear() {
        if (infoWindowMarker != null) host.hideInfoWindow(infoWindowMarker);
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
        view.cameraChanged();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    /**
     * These list getters exist only in this stub, since Google Maps' GoogleMap has no methods that
     * list its markers, polylines or tile overlays.
     */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    // Web Mercator: world pixel coordinates at a zoom (256 px world at zoom 0).
    static double worldSize(float zoom) { return 256.0 * Math.pow(2, zoom); }
    static double[] toWorld(LatLng p, float zoom) {
        double size = worldSize(zoom), siny = Math.sin(Math.toRadians(p.latitude));
        siny = Math.max(-0.9999, Math.min(0.9999, siny));
        return new double[]{(p.longitude / 360 + 0.5) * size, (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * size};
    }
    static LatLng fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double lng = (x / size - 0.5) * 360;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / size) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }
}
