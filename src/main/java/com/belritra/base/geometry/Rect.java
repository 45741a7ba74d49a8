package com.belritra.base.geometry;

/**
 * A rectangle: position and size.
 */
public class Rect {
    public int x, y, width, height;
}
