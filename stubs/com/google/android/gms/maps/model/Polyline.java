// Stand-in for Google Maps' Polyline: a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    public Polyline(PolylineOptions options) { this.options = options; }
    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
    public float getWidth() { return options.width; }
    public int getColor() { return options.color; }
}
