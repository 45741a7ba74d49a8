package com.belritra.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A viewfinder drawn as a plain (rounded) rectangle.
 */
public class RectangularViewfinder extends ViewfinderBase {

    public RectangularViewfinder(Context context, boolean tablet, ViewfinderBase old) {
        super(context, tablet, old);
    }

    @Override
    void drawCorners(Context context, Canvas canvas, Rect bounds) {
        // The radius is clamped to half the shorter side.
        float radius = Math.min(dp(getCornerRadius()), Math.min(bounds.width(), bounds.height()) / 2f);
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);
    }
}
