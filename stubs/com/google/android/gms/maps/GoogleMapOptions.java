// Stand-in for Google Maps' GoogleMapOptions: the start camera and UI settings of a new map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;
    final UiSettings ui = new UiSettings();

    public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
    /** A lite map is a still picture: no gestures. */
    public GoogleMapOptions liteMode(boolean enabled) { if (enabled) { ui.setScrollGesturesEnabled(false); ui.setZoomGesturesEnabled(false); } return this; }
    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) { ui.setScrollGesturesEnabled(enabled); return this; }
    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) { ui.setZoomGesturesEnabled(enabled); return this; }
    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) { ui.setTiltGesturesEnabled(enabled); return this; }
    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) { ui.setRotateGesturesEnabled(enabled); return this; }
}
