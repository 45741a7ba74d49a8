// Stand-in for Google Maps' UiSettings: which controls and gestures the map offers.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, myLocationButton = true, mapToolbar = true;
    boolean scrollGestures = true, zoomGestures = true, tiltGestures = true, rotateGestures = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    /**
     * These gesture setters are package-private here; in Google Maps they are public.
     */
    void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
}
