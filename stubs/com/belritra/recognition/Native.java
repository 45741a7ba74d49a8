// Stand-in for the native recognition library's SWIG bridge: handles to Java objects, constants, the focus state machine,
// the restricted scan area, the chroma copy and the licence name. No key is made: the licence is the unlicensed "Test".
package com.belritra.recognition;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Native {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    static long put(Object o) {
        long h = nextHandle.getAndIncrement();
        objects.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    private static void delete(long handle) {
        objects.remove(handle);
    }

    public static int SC_CAMERA_FACING_DIRECTION_BACK_get() { return 0; }
    public static int SC_CAMERA_FACING_DIRECTION_FRONT_get() { return 1; }
    public static int SC_CAMERA_FOCUS_MODE_FIXED_get() { return 1; }
    public static int SC_CAMERA_FOCUS_MODE_AUTO_get() { return 2; }
    public static int SC_CAMERA_FOCUS_MODE_MANUAL_get() { return 4; }
    public static int SC_DEVICE_ORIENTATION_UNKNOWN_get() { return 0; }
    public static int SC_DEVICE_ORIENTATION_PORTRAIT_get() { return 1; }
    public static int SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get() { return 2; }
    public static int SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get() { return 3; }
    public static int SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get() { return 4; }
    public static int SC_FOCUS_RANGE_NEAR_get() { return 1; }
    public static int SC_FOCUS_RANGE_FAR_get() { return 2; }
    public static int SC_FOCUS_RANGE_FULL_get() { return 3; }
    public static int SC_FOCUS_TRIGGER_NONE_get() { return 0; }
    public static int SC_FOCUS_TRIGGER_AT_POINT_get() { return 1; }
    public static int SC_FOCUS_TRIGGER_CONTINUOUS_get() { return 2; }
    /** A preset: settings that start with the default symbologies. */
    public static int SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get() { return FrameSettings.PRESET; }

    /** The licence this replacement runs under: no key is checked or made, so it is the unlicensed test licence. */
    public static String sc_license_name() { return "Test"; }

    public static void sc_recognition_context_set_device_name(long context, String name) {
        RecognitionContext c = get(context);
        if (c != null) c.deviceName = name;
    }

    public static void sc_recognition_context_report_device_orientation(long context, int orientation) {
        RecognitionContext c = get(context);
        if (c != null) c.deviceOrientation = orientation;
    }

    public static void sc_recognition_context_report_camera_facing_direction(long context, int facing) {
        RecognitionContext c = get(context);
        if (c != null) c.cameraFacing = facing;
    }

    // ---- geometry ----
    public static long sc_point_f_make(float x, float y) { return put(new float[]{x, y}); }
    public static long sc_rectangle_f_make(float x, float y, float w, float h) { return put(new float[]{x, y, w, h}); }
    public static void delete_ScPoint(long p) { delete(p); }
    public static void delete_ScRectangleF(long r) { delete(r); }
    public static long ScRectangleF_position_get(long r) { float[] v = get(r); return owned(v, put(new float[]{v[0], v[1]})); }
    public static long ScRectangleF_size_get(long r) { float[] v = get(r); return owned(v, put(new float[]{v[2], v[3]})); }
    public static float ScPointF_x_get(long p) { return ((float[]) get(p))[0]; }
    public static float ScPointF_y_get(long p) { return ((float[]) get(p))[1]; }
    public static float ScSizeF_width_get(long s) { return ((float[]) get(s))[0]; }
    public static float ScSizeF_height_get(long s) { return ((float[]) get(s))[1]; }

    /** Parts read from a focus event's rectangle belong to the event and are freed with it. */
    private static final Map<float[], FocusEvent> owners = new java.util.IdentityHashMap<>();

    private static synchronized long owned(float[] rect, long part) {
        FocusEvent e = owners.get(rect);
        if (e != null) e.parts.add(part);
        return part;
    }

    private static final class FocusEvent {
        final float[] values;
        final java.util.List<Long> parts = new java.util.ArrayList<>();

        FocusEvent(float[] values) {
            this.values = values;
        }
    }

    /** The restricted area (x, y, w, h of the frame, 0..1) is where the frame processor decodes. */
    public static void sc_barcode_scanner_settings_set_restricted_scan_area(long settings, long rect, long center, int landscape) {
        FrameSettings s = get(settings);
        float[] r = get(rect);
        if (s == null || r == null) return;
        RectF area = new RectF(r[0], r[1], r[0] + r[2], r[1] + r[3]);
        s.setRestrictedArea(area);
        s.setActiveArea(area);
    }

    /** Copies one chroma plane into every second byte of dst from offset (interleaving U and V after the Y plane). */
    public static void sc_copy_direct_uv_buffer_plane(ByteBuffer src, byte[] dst, int offset, int width, int pixelStride,
                                                      int rowStride, int rows) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < width; c++) {
                int from = r * rowStride + c * pixelStride, to = offset + 2 * (r * width + c);
                if (from < src.limit() && to < dst.length) dst[to] = src.get(from);
            }
        }
    }

    // ---- focus options and state machine ----
    private static final class FocusOptions {
        float interval = 1f;
        boolean atPoint, initialManual;
        int modes;
    }

    private static final class FocusMachine {
        final FocusOptions options;
        float x = 0.5f, y = 0.5f;
        boolean manualPending;
        int lowRange = SC_FOCUS_RANGE_FULL_get();
        long lastTrigger;

        FocusMachine(FocusOptions options) {
            this.options = options;
            manualPending = options.initialManual;
        }
    }

    public static long new_ScFocusOptions() { return put(new FocusOptions()); }
    public static void delete_ScFocusOptions(long h) { delete(h); }
    public static void ScFocusOptions_focus_at_point_set(long h, int v) { ((FocusOptions) get(h)).atPoint = v != 0; }
    public static void ScFocusOptions_requires_initial_manual_focus_set(long h, int v) { ((FocusOptions) get(h)).initialManual = v != 0; }
    public static void ScFocusOptions_supported_focus_modes_set(long h, int v) { ((FocusOptions) get(h)).modes = v; }
    public static void ScFocusOptions_auto_focus_trigger_interval_set(long h, float v) { ((FocusOptions) get(h)).interval = v; }

    public static long sc_focus_state_machine_new(long options) {
        FocusOptions o = get(options), copy = new FocusOptions();
        if (o != null) { copy.interval = o.interval; copy.atPoint = o.atPoint; copy.initialManual = o.initialManual; copy.modes = o.modes; }
        return put(new FocusMachine(copy));
    }

    public static void sc_focus_state_machine_release(long h) { delete(h); }

    public static void sc_focus_state_machine_manual_focus_at_xy(long h, float x, float y) {
        FocusMachine m = get(h);
        m.x = x;
        m.y = y;
        m.manualPending = true;
    }

    public static void sc_focus_state_machine_set_focus_range(long h, int lowest, int greatest) {
        ((FocusMachine) get(h)).lowRange = lowest;
    }

    /**
     * One step: a pending manual focus triggers at its point; otherwise a camera with continuous focus focuses
     * continuously, and one with manual (auto) focus only is triggered at the focus point once per interval.
     */
    public static long sc_focus_state_machine_update(long h) {
        FocusMachine m = get(h);
        long now = System.currentTimeMillis();
        int trigger;
        if (m.manualPending && m.options.atPoint) {
            trigger = SC_FOCUS_TRIGGER_AT_POINT_get();
            m.lastTrigger = now;
        } else if ((m.options.modes & SC_CAMERA_FOCUS_MODE_AUTO_get()) != 0) {
            trigger = SC_FOCUS_TRIGGER_CONTINUOUS_get();
        } else if ((m.options.modes & SC_CAMERA_FOCUS_MODE_MANUAL_get()) != 0 && now - m.lastTrigger >= m.options.interval * 1000) {
            trigger = SC_FOCUS_TRIGGER_AT_POINT_get();
            m.lastTrigger = now;
        } else {
            trigger = SC_FOCUS_TRIGGER_NONE_get();
        }
        m.manualPending = false;
        return put(new FocusEvent(new float[]{m.x - 0.125f, m.y - 0.125f, 0.25f, 0.25f, m.lowRange, trigger}));
    }

    public static synchronized long ScFocusEvent_rect_get(long e) {
        FocusEvent event = get(e);
        float[] rect = {event.values[0], event.values[1], event.values[2], event.values[3]};
        owners.put(rect, event);
        long h = put(rect);
        event.parts.add(h);
        return h;
    }

    public static int ScFocusEvent_range_get(long e) { return (int) ((FocusEvent) get(e)).values[4]; }
    public static int ScFocusEvent_trigger_get(long e) { return (int) ((FocusEvent) get(e)).values[5]; }

    public static synchronized void delete_ScFocusEvent(long e) {
        FocusEvent event = get(e);
        delete(e);
        if (event == null) return;
        for (long part : event.parts) {
            Object o = get(part);
            if (o instanceof float[]) owners.remove(o);
            delete(part);
        }
    }
}
