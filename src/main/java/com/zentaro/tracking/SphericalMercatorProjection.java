package com.zentaro.tracking;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

public class SphericalMercatorProjection {

    final double radius;

    /**
     * Creates a projection from spherical mercator to a coordinate system in the range [0, radius]
     */
    public SphericalMercatorProjection(double radius) {
        this.radius = radius;
    }
    /**
     * Transforms the coordinates of the given point from a coordinate system in the range
     * [0, radius] to 'traditional' latitude/longitude coordinates.
     *
     * @param p The point to transform.
     */
    public LatLng toLatLng(Point p) {
        double x = p.x / radius - 0.5, y = 0.5 - p.y / radius;
        double lng = 360d * x;
        double lat = 90d - Math.toDegrees(2.0 * Math.atan(Math.exp(-2.0 * Math.PI * y)));
        return new LatLng(lat, lng);
    }
    /**
     * Transforms the coordinates of the given point from 'traditional' latitude/longitude
     * coordinates to a coordinate system in the range [0, radius].
     *
     * @param latlng The point to transform.
     */
    public Point toPoint(LatLng latlng) {
        double x = latlng.longitude / 360d + 0.5;
        double siny = Math.sin(Math.toRadians(latlng.latitude));
        double y = (0.5 * (Math.log((1.0 + siny) / (1.0 - siny)))) / (-2.0 * Math.PI) + 0.5;
        return new Point(x * radius, y * radius);
    }

}
