/*
 * Angle helpers for spherical distance: haversine terms, a central angle from a haversine, and
 * wrapping into a range.
 */
package com.zentaro.tracking;

class MathUtil {

    static double haversine(double angleDeg) {
        double sin = Math.sin(angleDeg * 0.5d);
        return sin * sin;
    }

    /**
     * The result takes the sign of b, e.g. modulo(-1, 360) = 359.
     */
    static double modulo (double a, double b) {
        return (a % b + b) % b;
    }

    /**
     * For example, 370 in [-180, 180) becomes modulo(550, 360) - 180 = 10.
     */
    static double wrapToRange(double value, double min, double max) {
        return (value >= min && value < max) ? value : (modulo(value - min, max - min) + min);
    }

    static double centralAngle(double h) {
        return 2.0d * Math.asin(Math.sqrt(h));
    }

    static double greatCircleHaversine(double angleRad, double lat1, double lat2) {
        return haversine(angleRad - lat1) + haversine(lat2) * Math.cos(angleRad) * Math.cos(lat1);
    }

}
