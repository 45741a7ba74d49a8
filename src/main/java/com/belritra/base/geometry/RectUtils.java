package com.belritra.base.geometry;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Moving and scaling rectangles.
 */
public class RectUtils {
    /** A copy of rect with the same size centred on center. */
    public static RectF moveCenterTo(RectF rect, PointF center) {
        RectF r = new RectF(rect);
        r.offset(center.x - rect.centerX(), center.y - rect.centerY());
        return r;
    }

    /** A copy of rect resized to width x height (fractions of it), about its centre. */
    public static RectF scaleRect(RectF rect, float width, float height) {
        float w = rect.width() * width / 2, h = rect.height() * height / 2;
        return new RectF(rect.centerX() - w, rect.centerY() - h, rect.centerX() + w, rect.centerY() + h);
    }
}
