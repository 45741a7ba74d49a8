/*
 * Divides, rounds to the nearest int, then clamps: clampRatio(7, 2, 1, 3) rounds 3.5 to 4, then
 * clamps it to 3.
 */
package com.belritra.camera;

public class RatioClamp {

    public static int clampRatio(float num, float denom, int min, int max) {
        return Math.min(max, Math.max(min, Math.round(num / denom)));
    }


}
