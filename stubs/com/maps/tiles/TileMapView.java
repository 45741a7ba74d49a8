// Stand-in for the tile map widget (TileView-1.x-like, not served): a large image drawn from tiles per detail level, with markers and callouts at image coordinates, pan, pinch zoom within scale limits and marker taps.
package com.maps.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import com.e.d.c.a_2;
import com.maps.tiles.markers.MarkerClickListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileMapView extends ViewGroup {
    private static final int TILE_SIZE = 256;

    private static final class Level {
        final float scale; final String pattern, downsample;
        Level(float scale, String pattern, String downsample) { this.scale = scale; this.pattern = pattern; this.downsample = downsample; }
    }
    private static final class Anchor {
        final double x, y; final float ax, ay; final boolean callout;
        Anchor(double x, double y, float ax, float ay, boolean callout) { this.x = x; this.y = y; this.ax = ax; this.ay = ay; this.callout = callout; }
    }

    private final List<Level> levels = new ArrayList<>();
    private final Map<View, Anchor> anchors = new HashMap<>();
    private final List<MarkerClickListener> markerListeners = new ArrayList<>();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap b) { return b == null ? 1 : b.getByteCount(); }
    };
    private final List<String> missing = new ArrayList<>();
    private final a_2 decoder = new a_2() {
        public Bitmap decode(String fileName, Context context) {
            try (InputStream in = context.getAssets().open(fileName)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
    };
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private int baseWidth, baseHeight;
    private double scale = 1, minScale = 0, maxScale = 1;

    public TileMapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { return tap((int) e.getX(), (int) e.getY()); }
            @Override public boolean onDoubleTap(MotionEvent e) { zoomAround(scale * 2, e.getX(), e.getY()); return true; }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) { zoomAround(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY()); return true; }
        });
    }

    /** Size of the whole image at scale 1. */
    public void setSize(int width, int height) { baseWidth = width; baseHeight = height; requestLayout(); }

    /** A detail level: tiles for the image at this scale, named by a pattern with %row% and %col%; the downsample image fills in under them. */
    public void addDetailLevel(float detailScale, String pattern, String downsample) {
        levels.add(new Level(detailScale, pattern, downsample));
        invalidate();
    }

    public void setScaleLimits(double min, double max) { minScale = min; maxScale = max; setScale(scale); }

    public void setScale(double newScale) {
        scale = Math.max(minScale, Math.min(maxScale, newScale));
        clampScroll();
        requestLayout();
        invalidate();
    }

    public void addMarker(View view, double x, double y, float anchorX, float anchorY) { place(view, new Anchor(x, y, anchorX, anchorY, false)); }
    public void addCallout(View view, double x, double y, float anchorX, float anchorY) { place(view, new Anchor(x, y, anchorX, anchorY, true)); }
    public void removeMarker(View view) { if (anchors.remove(view) != null) removeView(view); }
    public void addMarkerListener(MarkerClickListener listener) { if (!markerListeners.contains(listener)) markerListeners.add(listener); }

    /** Scrolls so that the image point x, y is at the middle of the view. */
    public void moveToAndCenter(double x, double y) {
        scrollTo((int) Math.round(x * scale - getWidth() / 2.0), (int) Math.round(y * scale - getHeight() / 2.0));
    }

    private void place(View view, Anchor anchor) {
        if (anchors.put(view, anchor) == null) addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    private void removeCallouts() {
        for (View v : new ArrayList<>(anchors.keySet())) if (anchors.get(v).callout) removeMarker(v);
    }

    private void zoomAround(double newScale, float fx, float fy) {
        double old = scale, ix = (getScrollX() + fx) / old, iy = (getScrollY() + fy) / old;
        setScale(newScale);
        scrollTo((int) Math.round(ix * scale - fx), (int) Math.round(iy * scale - fy));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        clampScroll();
    }

    private void clampScroll() {
        int maxX = Math.max(0, (int) (baseWidth * scale) - getWidth()), maxY = Math.max(0, (int) (baseHeight * scale) - getHeight());
        int x = Math.max(0, Math.min(maxX, getScrollX())), y = Math.max(0, Math.min(maxY, getScrollY()));
        if (x != getScrollX() || y != getScrollY()) super.scrollTo(x, y);
        invalidate();
    }

    private boolean tap(int x, int y) {
        int ix = x + getScrollX(), iy = y + getScrollY();
        Rect r = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            Anchor a = anchors.get(v);
            if (a == null || a.callout) continue;
            v.getHitRect(r);
            if (r.contains(ix, iy)) {
                for (MarkerClickListener l : new ArrayList<>(markerListeners)) l.onMarkerTap(v, x, y);
                return true;
            }
        }
        removeCallouts();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int w = resolveSize((int) (baseWidth * scale), widthSpec), h = resolveSize((int) (baseHeight * scale), heightSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            Anchor a = anchors.get(v);
            if (a == null) continue;
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            int left = (int) Math.round(a.x * scale + a.ax * w), top = (int) Math.round(a.y * scale + a.ay * h);
            v.layout(left, top, left + w, top + h);
        }
        clampScroll();
    }

    /** The level whose scale is the smallest one not below the current scale (else the largest). */
    private Level currentLevel() {
        Level best = null;
        for (Level lv : levels) {
            if (lv.scale >= scale && (best == null || lv.scale < best.scale || best.scale < scale)) best = lv;
            else if (best == null || (best.scale < scale && lv.scale > best.scale)) best = lv;
        }
        return best;
    }

    private Bitmap load(String name) {
        Bitmap b = cache.get(name);
        if (b == null && !missing.contains(name)) {
            b = decoder.decode(name, getContext());
            if (b == null) missing.add(name); else cache.put(name, b);
        }
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Level level = currentLevel();
        if (level == null || baseWidth <= 0 || baseHeight <= 0) return;
        Rect dst = new Rect();
        Bitmap down = level.downsample != null ? load(level.downsample) : null;
        if (down != null) {
            dst.set(0, 0, (int) (baseWidth * scale), (int) (baseHeight * scale));
            canvas.drawBitmap(down, null, dst, null);
        }
        double tile = TILE_SIZE * scale / level.scale; // a tile's size on screen
        int cols = (int) Math.ceil(baseWidth * level.scale / TILE_SIZE), rows = (int) Math.ceil(baseHeight * level.scale / TILE_SIZE);
        int c0 = Math.max(0, (int) (getScrollX() / tile)), r0 = Math.max(0, (int) (getScrollY() / tile));
        int c1 = Math.min(cols - 1, (int) ((getScrollX() + getWidth()) / tile)), r1 = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / tile));
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                Bitmap b = load(level.pattern.replace("%row%", Integer.toString(row)).replace("%col%", Integer.toString(col)));
                if (b == null) continue;
                dst.set((int) (col * tile), (int) (row * tile), (int) (col * tile + b.getWidth() * scale / level.scale), (int) (row * tile + b.getHeight() * scale / level.scale));
                canvas.drawBitmap(b, null, dst, null);
            }
        }
    }
}
