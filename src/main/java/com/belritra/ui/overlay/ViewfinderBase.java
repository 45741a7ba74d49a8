/*
 * Holds a viewfinder's style and geometry and draws it through a subclass's drawCorners. The owner
 * sets the view size with setSize, and getBounds then picks the primary or secondary fractional
 * rectangle by orientation and scales it to pixels. Passing a previous viewfinder to the
 * constructor copies all its settings, so the shape can be swapped without losing them, and the
 * paint is then rebuilt from those values.
 */
package com.belritra.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A viewfinder drawn on the overlay. Its rectangles are fractions (0..1) of the view: the primary
 * one is used while the view is taller than wide, the secondary one otherwise. It is drawn only
 * while enabled, on and active.
 */
public abstract class ViewfinderBase {

    /** Corner sizes in pixels. */
    protected static final class Metrics {
        private final int outerSize;
        private final int innerSize;

        Metrics(int outerSize, int innerSize) {
            this.outerSize = outerSize;
            this.innerSize = innerSize;
        }

        public int getOuterSize() {
            return outerSize;
        }

        public int getInnerSize() {
            return innerSize;
        }
    }

    protected final Context context;
    protected final Metrics metrics;
    protected Paint paint;

    private final float density;
    private int color = Color.WHITE;
    private int lineWidth = 2;
    private int cornerRadius = 4;
    private RectF primaryRect = new RectF(0.1f, 0.35f, 0.9f, 0.65f);
    private RectF secondaryRect = new RectF(0.2f, 0.25f, 0.8f, 0.75f);
    private int width = 0;
    private int height = 0;
    private boolean on = true;
    private boolean enabled = true;
    private boolean active = true;

    public ViewfinderBase(Context context, boolean tablet, ViewfinderBase old) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        // Corner lengths scale with density: at density 2 a phone gets 40 and 20 pixels, a tablet
        // 60 and 30.
        this.metrics = tablet ? new Metrics(dp(30), dp(15)) : new Metrics(dp(20), dp(10));
        if (old != null) {
            color = old.color;
            lineWidth = old.lineWidth;
            cornerRadius = old.cornerRadius;
            // The rectangles are copied so the two viewfinders never share a mutable RectF.
            primaryRect = new RectF(old.primaryRect);
            secondaryRect = new RectF(old.secondaryRect);
            width = old.width;
            height = old.height;
            on = old.on;
            enabled = old.enabled;
            active = old.active;
        }
        // initPaint must run before the setters, because they write into paint; the setters then
        // reapply the copied or default values.
        initPaint();
        setColor(color);
        setLineWidth(lineWidth);
        setCornerRadius(cornerRadius);
    }

    protected void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    /** dp to pixels, rounded. */
    protected int dp(int value) {
        return Math.round(value * density);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setLineWidth(int width) {
        this.lineWidth = width;
        // The width is stored in dp and converted here, so 2 gives 4 pixels at density 2.
        paint.setStrokeWidth(dp(width));
    }

    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public boolean canDrawCorners() {
        // The bounds are empty until setSize gives a non-zero size, or when the active rectangle
        // has no area.
        return !getBounds().isEmpty();
    }

    abstract void drawCorners(Context context, Canvas canvas, Rect bounds);

    /** The current rectangle in view pixels. */
    public Rect getBounds() {
        // A square view uses the secondary rectangle. Example: a 1080x1920 view with the default
        // primary rectangle gives 108,672 to 972,1248.
        RectF r = height > width ? primaryRect : secondaryRect;
        return new Rect(Math.round(r.left * width), Math.round(r.top * height),
                Math.round(r.right * width), Math.round(r.bottom * height));
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(Canvas canvas) {
        // A zero size skips drawing, so nothing is drawn before the first setSize.
        if (enabled && on && active && width > 0 && height > 0) {
            drawCorners(context, canvas, getBounds());
        }
    }

    public RectF getPrimaryRect() {
        // The getters and setters copy the rectangle, so later changes to a caller's RectF do not
        // alter the viewfinder.
        return new RectF(primaryRect);
    }

    public void setPrimaryRect(RectF rect) {
        primaryRect = new RectF(rect);
    }

    public RectF getSecondaryRect() {
        return new RectF(secondaryRect);
    }

    public void setSecondaryRect(RectF rect) {
        secondaryRect = new RectF(rect);
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
