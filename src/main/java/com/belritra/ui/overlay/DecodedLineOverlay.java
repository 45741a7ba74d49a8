package com.belritra.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Outlines the last decoded code. The location is its corner points (x0,y0,x1,y1,...) in frame
 * pixels; the caller draws this through the frame-to-view transform.
 */
public class DecodedLineOverlay {

    private final float density;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private boolean visible = true;
    private boolean hasLocation = false;

    public DecodedLineOverlay(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        setLineWidth(3);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDecodedLocation(float[] location) {
        path.reset();
        hasLocation = location != null && location.length >= 4;
        if (!hasLocation) {
            return;
        }
        path.moveTo(location[0], location[1]);
        for (int i = 2; i + 1 < location.length; i += 2) {
            path.lineTo(location[i], location[i + 1]);
        }
        // Two points are a line; more are a closed outline.
        if (location.length > 4) {
            path.close();
        }
    }

    public void setLineWidth(int width) {
        paint.setStrokeWidth(width * density);
    }

    public void draw(Canvas canvas) {
        if (visible && hasLocation) {
            canvas.drawPath(path, paint);
        }
    }
}
