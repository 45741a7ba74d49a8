// Stand-in for Google Maps' TileOverlay: tiles from a provider drawn over the map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider provider;
    public TileOverlay(TileOverlayOptions options) { provider = options.tileProvider; }
    public TileProvider getTileProvider() { return provider; }
}
