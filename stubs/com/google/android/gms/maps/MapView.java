// Stand-in for Google Maps' MapView: draws the map's tile overlays, polylines and markers around the camera, and turns taps into marker, info-window and map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "MapView.camera";
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Bitmap> tiles = new HashMap<>();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean created, destroyed;
    private View infoWindow;
    private float downX, downY, lastX, lastY;
    private boolean moved;
    /**
     * Only pinch zoom and one-finger drag are handled here, so the tilt and rotate flags in
     * UiSettings have no effect, unlike Google Maps, which supports tilt and rotate gestures.
     */
    private final ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(ScaleGestureDetector d) {
            if (!map.uiSettings.zoomGestures) return false;
            CameraPosition c = map.camera;
            // Zoom is not clamped here, while Google Maps keeps it between the map's minimum and
            // maximum zoom levels.
            map.camera = new CameraPosition(c.target, c.zoom + (float) (Math.log(d.getScaleFactor()) / Math.log(2)), c.tilt, c.bearing);
            moved = true;
            cameraChanged();
            return true;
        }
    });

    public MapView(Context context) { this(context, (GoogleMapOptions) null); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); map = new GoogleMap(this, null); setWillNotDraw(false); }
    public MapView(Context context, GoogleMapOptions options) { super(context); map = new GoogleMap(this, options); setWillNotDraw(false); }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_KEY)) {
            double[] c = savedInstanceState.getDoubleArray(CAMERA_KEY);
            // Only target and zoom survive a restore here, and tilt and bearing come back as 0,
            // while Google Maps' MapView restores the whole camera position.
            map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], 0, 0);
        }
        deliver();
    }
    public void onResume() { deliver(); }
    /**
     * This is empty here, while Google Maps' MapView pauses the map's rendering.
     */
    public void onPause() { }
    public void onDestroy() { destroyed = true; pending.clear(); tiles.clear(); }
    public void onLowMemory() { tiles.clear(); }
    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.camera;
        outState.putDoubleArray(CAMERA_KEY, new double[]{c.target.latitude, c.target.longitude, c.zoom});
    }

    /** The map is handed over on the main thread once onCreate has run. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (created) deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                while (!destroyed && !pending.isEmpty()) pending.remove(0).onMapReady(map);
            }
        });
    }

    void cameraChanged() { tiles.clear(); requestLayout(); invalidate(); }

    private double[] origin() {
        double[] c = GoogleMap.toWorld(map.camera.target, map.camera.zoom);
        return new double[]{c[0] - getWidth() / 2.0, c[1] - getHeight() / 2.0};
    }

    private float[] toScreen(LatLng p) {
        double[] w = GoogleMap.toWorld(p, map.camera.zoom), o = origin();
        return new float[]{(float) (w[0] - o[0]), (float) (w[1] - o[1])};
    }

    private Rect markerRect(Marker m) {
        float[] s = toScreen(m.getPosition());
        Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap() : null;
        int w = icon != null ? icon.getWidth() : 40, h = icon != null ? icon.getHeight() : 60;
        return new Rect((int) s[0] - w / 2, (int) s[1] - h, (int) s[0] + w / 2, (int) s[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 229, 222));
        drawTiles(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float[] s = toScreen(points.get(i));
                if (i == 0) path.moveTo(s[0], s[1]); else path.lineTo(s[0], s[1]);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : map.markers) {
            Rect r = markerRect(m);
            if (m.getIcon() != null) {
                canvas.drawBitmap(m.getIcon().getBitmap(), r.left, r.top, null);
            } else {
                paint.setColor(Color.rgb(234, 67, 53));
                canvas.drawCircle(r.centerX(), r.top + r.width() / 2f, r.width() / 2f, paint);
                canvas.drawRect(r.centerX() - 2, r.top + r.width() / 2f, r.centerX() + 2, r.bottom, paint);
            }
        }
    }

    private void drawTiles(Canvas canvas) {
        if (map.tileOverlays.isEmpty()) return;
        int z = (int) Math.floor(map.camera.zoom), n = 1 << z;
        double scale = Math.pow(2, map.camera.zoom - z), size = 256 * scale;
        double[] o = origin();
        int x0 = (int) Math.floor(o[0] / size), y0 = (int) Math.floor(o[1] / size);
        int x1 = (int) Math.floor((o[0] + getWidth()) / size), y1 = (int) Math.floor((o[1] + getHeight()) / size);
        Rect dst = new Rect();
        for (int oi = 0; oi < map.tileOverlays.size(); oi++) {
            TileOverlay overlay = map.tileOverlays.get(oi);
            for (int y = Math.max(0, y0); y <= Math.min(n - 1, y1); y++) {
                for (int x = x0; x <= x1; x++) {
                    int wx = ((x % n) + n) % n;
                    String key = oi + "/" + wx + "/" + y + "/" + z;
                    Bitmap b = tiles.get(key);
                    if (b == null && !tiles.containsKey(key)) {
                        // Here getTile runs on the UI thread inside onDraw, and this cache is
                        // emptied on every camera change, while Google Maps calls tile providers
                        // on background threads.
                        Tile t = overlay.getTileProvider().getTile(wx, y, z);
                        b = t == null || t.data == null ? null : BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
                        tiles.put(key, b);
                    }
                    if (b == null) continue;
                    dst.set((int) (x * size - o[0]), (int) (y * size - o[1]), (int) ((x + 1) * size - o[0]), (int) ((y + 1) * size - o[1]));
                    canvas.drawBitmap(b, null, dst, null);
                }
            }
        }
    }

    /** Shows the info window of a marker (null hides it): the adapter's view, or its title and snippet. */
    void showInfoWindow(Marker m) {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
        if (m == null) return;
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View v = adapter != null ? adapter.getInfoWindow(m) : null;
        // The contents view is shown bare here, while Google Maps places the view from
        // getInfoContents inside its default info-window frame.
        if (v == null && adapter != null) v = adapter.getInfoContents(m);
        if (v == null) {
            if (m.getTitle() == null) return;
            LinearLayout box = new LinearLayout(getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(Color.WHITE);
            box.setPadding(16, 8, 16, 8);
            TextView title = new TextView(getContext());
            title.setText(m.getTitle());
            box.addView(title);
            if (m.getSnippet() != null) {
                TextView snippet = new TextView(getContext());
                snippet.setText(m.getSnippet());
                box.addView(snippet);
            }
            v = box;
        }
        infoWindow = v;
        // The view is added as a live child here, while Google Maps draws the info window as a
        // still image of the view.
        addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (infoWindow != null && map.infoWindowMarker != null) {
            Rect mr = markerRect(map.infoWindowMarker);
            int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
            infoWindow.layout(mr.centerX() - w / 2, mr.top - h, mr.centerX() + w / 2, mr.top);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return false; }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        pinch.onTouchEvent(ev);
        if (pinch.isInProgress()) return true;
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x; downY = lastY = y; moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!moved && Math.hypot(x - downX, y - downY) > slop) moved = true;
                if (moved && map.uiSettings.scrollGestures) {
                    double[] c = GoogleMap.toWorld(map.camera.target, map.camera.zoom);
                    // Dragging resets tilt and bearing to 0 here, while Google Maps keeps them
                    // while panning.
                    map.camera = new CameraPosition(GoogleMap.fromWorld(c[0] - (x - lastX), c[1] - (y - lastY), map.camera.zoom), map.camera.zoom, 0, 0);
                    cameraChanged();
                }
                lastX = x; lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) tap(x, y);
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        if (infoWindow != null && map.infoWindowMarker != null
                && x >= infoWindow.getLeft() && x < infoWindow.getRight() && y >= infoWindow.getTop() && y < infoWindow.getBottom()) {
            if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            // A marker tap only opens its info window here, while by default Google Maps also
            // moves the camera to centre the marker.
            if (markerRect(m).contains((int) x, (int) y)) { m.showInfoWindow(); return; }
        }
        if (map.infoWindowMarker != null) map.infoWindowMarker.hideInfoWindow();
        if (map.mapClickListener != null) {
            double[] o = origin();
            map.mapClickListener.onMapClick(GoogleMap.fromWorld(o[0] + x, o[1] + y, map.camera.zoom));
        }
    }
}
