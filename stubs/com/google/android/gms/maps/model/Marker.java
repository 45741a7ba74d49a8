// Stand-in for Google Maps' Marker: a point on the map with a title, a snippet and an info window.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map does for a marker: Google Maps keeps this behind the public API. */
    public interface Host { void showInfoWindow(Marker m); void hideInfoWindow(Marker m); boolean isInfoWindowShown(Marker m); }

    private final String id;
    private final Host host;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options, Host host) {
        if (options.position == null) throw new IllegalArgumentException("no position");
        this.id = id;
        this.options = options;
        this.host = host;
    }

    public String getId() { return id; }
    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public LatLng getPosition() { return options.position; }
    public BitmapDescriptor getIcon() { return options.icon; }
    public void showInfoWindow() { host.showInfoWindow(this); }
    public void hideInfoWindow() { host.hideInfoWindow(this); }
    public boolean isInfoWindowShown() { return host.isInfoWindowShown(this); }
}
