/*
 * Mutable holder for per-frame camera state. Every field starts null, meaning unknown, except the
 * focus state and the lock flag, and the setters fill values in. Fields are package-private, so
 * code in this package reads them directly; only the zoom level has a public getter.
 */
package com.belritra.camera.frame;

public class CameraSettings {

    public enum FocusState {
        INACTIVE,
        ACTIVE_SCAN,
        FOCUSED_LOCKED,
        NOT_FOCUSED_LOCKED,
        FOCUS_DISTANCE_APPLIED,
        MISSING_CAMERA_SUPPORT
    }

    /**
     * Boxed types let null mean a value was never set, as distinct from zero or false.
     */
    Long timestamp = null;
    Boolean enabled = null;
    Float aperture = null;
    Float zoomLevel = null;
    String tag = null;
    Integer rotation = null;
    Integer brightness = null;
    Float focusDistance = null;
    Double minZoom = null;
    Double maxZoom = null;

    /**
     * Defaults to INACTIVE and unlocked rather than null.
     */
    FocusState focusState = FocusState.INACTIVE;
    boolean locked = false;

    public void setTimestamp(Long timestamp){this.timestamp = timestamp;}

    public void setFocusState(FocusState state) {
        this.focusState = state;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAperture(Float aperture) {
        this.aperture = aperture;
    }

    public void setZoomLevel(Float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public Float getZoomLevel() {
        return zoomLevel;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public void setMinZoom(Double zoom) { this.minZoom = zoom; }

    public void setMaxZoom(Double zoom) { this.maxZoom = zoom; }

    public void setEnabled(Boolean enabled) { this.enabled = enabled; }

    public void setFocusDistance(Float distance) {
        this.focusDistance = distance;
    }

    public void setBrightness(Integer brightness) { this.brightness = brightness; }

}
