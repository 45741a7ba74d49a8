package com.zentaro.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belritra.engine.RecognitionThread;
import com.belritra.engine.ScanTracker;
import com.belritra.picker.FrameData;
import com.belritra.picker.FrameListener;
import com.belritra.picker.scan.overlay.controls.CameraSwitchButton;
import com.belritra.picker.scan.overlay.controls.SearchBarView;
import com.belritra.picker.scan.overlay.controls.TorchButton;
import com.belritra.ui.overlay.ScanOverlayView;
import com.d.scanner.LandscapeScannerView;
import com.d.scanner.ScannerSettings;
import com.d.scanner.ScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scanner as ScanActivity hosts it, started the way OpportunityView.scanQR starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityTest.DeviceCamera.class)
public class ScanActivityTest {

    /** The device's camera: Robolectric's, with a torch and a zoom. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            if (p.get("zoom-supported") == null) {
                p.set("zoom-supported", "true");
                p.set("max-zoom", "4");
                p.set("zoom-ratios", "100,150,200,300,400");
                p.set("zoom", "0");
                p.set("flash-mode-values", "off,torch");
            }
            return p;
        }
    }

    private ActivityController<? extends Activity> controller;

    @Before
    public void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        settle();
        ShadowCamera.clearCameraInfo();
    }

    private ScanActivity start(String... accepted) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        i.putExtra("barcodes", new ArrayList<>(Arrays.asList(accepted)));
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, i);
        controller = c;
        c.setup();
        surfaceReady(c.get());
        return c.get();
    }

    /** Android makes the preview's surface once the window draws; Robolectric leaves it to the host. */
    private static void surfaceReady(Activity a) {
        TextureView preview = find(a.getWindow().getDecorView(), TextureView.class);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        settle();
    }

    /** Runs the engine thread, the Camera2 thread (if any) and the main looper until all are idle. */
    static void settle() {
        for (int i = 0; i < 4; i++) {
            RecognitionThread engine = RecognitionThread.getInstance();
            shadowOf(engine.getLooper()).idle();
            try {
                Object camera2 = field(field(engine, "camera"), "camera2");
                shadowOf(((android.os.HandlerThread) field(camera2, "cameraThread")).getLooper()).idle();
            } catch (Exception notCamera2) {
                // Camera1
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The Camera1 device that the scanner opened. */
    static Camera camera() throws Exception {
        return (Camera) field(field(RecognitionThread.getInstance(), "camera"), "hardwareCamera");
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** An NV21 preview frame whose luminance holds the given codes, each at (x, y) as fractions of the frame. */
    static void frame(Object... codes) throws Exception {
        Camera cam = camera();
        Camera.Size s = cam.getParameters().getPreviewSize();
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        for (int c = 0; c < codes.length; c += 4) {
            BitMatrix m = new MultiFormatWriter().encode((String) codes[c + 1], (BarcodeFormat) codes[c], s.height / 3, s.height / 3);
            int x0 = (int) ((Float) codes[c + 2] * s.width) - m.getWidth() / 2, y0 = (int) ((Float) codes[c + 3] * s.height) - m.getHeight() / 2;
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) nv21[(y0 + y) * s.width + x0 + x] = 0;
        }
        shadowOf(cam).invokePreviewCallback(nv21);
        settle();
    }

    static Object[] code(BarcodeFormat format, String text) {
        return new Object[]{format, text, 0.5f, 0.5f};
    }

    private static final String EAN = "4006381333931";

    // The camera opens; a frame with no code, or with a code not asked for, returns nothing; the provider's QR code returns it.
    @Test
    public void qrFrameReturnsItsCode() throws Exception {
        ScanActivity a = start("PROVIDER-QR-1");
        assertTrue(shadowOf(camera()).isPreviewing());
        frame();
        frame(code(BarcodeFormat.QR_CODE, "SOMEONE-ELSE"));
        assertFalse(a.isFinishing());
        frame(code(BarcodeFormat.QR_CODE, "PROVIDER-QR-1"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("PROVIDER-QR-1", shadowOf(a).getResultIntent().getStringExtra("barcode"));
    }

    // An opportunity with no providers hands no codes: then no code read is returned.
    @Test
    public void noListedCodesReturnsNoCode() throws Exception {
        ScanActivity a = start();
        frame(code(BarcodeFormat.QR_CODE, "ANY-CODE"));
        assertFalse(a.isFinishing());
    }

    // An EAN-13 is read only once that symbology is enabled on the scanner view.
    @Test
    public void ean13OnlyWhenEnabled() throws Exception {
        ScanActivity a = start(EAN);
        frame(code(BarcodeFormat.EAN_13, EAN));
        assertFalse(a.isFinishing());
        find(a.getWindow().getDecorView(), ScannerView.class).setEan13AndUpc12Enabled(true);
        frame(code(BarcodeFormat.EAN_13, EAN));
        assertTrue(a.isFinishing());
        assertEquals(EAN, shadowOf(a).getResultIntent().getStringExtra("barcode"));
    }

    // A light-on-dark QR code is read only once inverse recognition is on.
    @Test
    public void inverseQrOnlyWhenEnabled() throws Exception {
        ScanActivity a = start("INVERSE-QR");
        invertedFrame("INVERSE-QR");
        assertFalse(a.isFinishing());
        find(a.getWindow().getDecorView(), ScannerView.class).setInverseRecognitionEnabled(true);
        invertedFrame("INVERSE-QR");
        assertTrue(a.isFinishing());
        assertEquals("INVERSE-QR", shadowOf(a).getResultIntent().getStringExtra("barcode"));
    }

    /** An NV21 preview frame, dark, with a light QR code in its middle. */
    static void invertedFrame(String text) throws Exception {
        Camera cam = camera();
        Camera.Size s = cam.getParameters().getPreviewSize();
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, s.height / 3, s.height / 3);
        int x0 = (s.width - m.getWidth()) / 2, y0 = (s.height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(y0 + y) * s.width + x0 + x] = (byte) 255;
        shadowOf(cam).invokePreviewCallback(nv21);
        settle();
    }

    // The listed models are unsupported, and the scanner then locks the activity to landscape.
    @Test
    public void unsupportedDeviceLocksLandscape() {
        assertTrue(ScannerView.isSupportedDevice());
        ShadowBuild.setModel("GT-S6102B");
        assertFalse(ScannerView.isSupportedDevice());
        ShadowBuild.setModel("GT-S5830");
        assertFalse(ScannerView.isSupportedDevice());
        ScanActivity a = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    }

    // With enable_camera2_api = 1 the scanner opens the camera through Camera2, not Camera1.
    @Test
    public void camera2PathOpens() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        controller = c;
        ScannerSettings settings = ScannerSettings.create();
        settings.getSettings().setParameter("enable_camera2_api", 1);
        LandscapeScannerView view = new LandscapeScannerView(c.get(), "app", settings);
        c.get().setContentView(view);
        view.startScanning();
        surfaceReady(c.get());
        Object controller2 = field(RecognitionThread.getInstance(), "camera");
        assertEquals("Camera2Controller", controller2.getClass().getSimpleName());
        assertNotNull(field(field(controller2, "camera2"), "cameraDevice"));
        view.stopScanning();
    }

    // Codes per frame reach the recognition; the hot spot limits the scan area to a band around its centre.
    @Test
    public void codesPerFrameAndHotSpot() throws Exception {
        ScanActivity a = start("NONE");
        final List<Integer> counts = new ArrayList<>();
        FrameListener listener = new FrameListener() {
            @Override
            public void onFrame(FrameData data) {
                counts.add(((ScanTracker) data).getTrackedCodes().size());
            }
        };
        RecognitionThread.getInstance().addFrameListener(listener);
        ScannerView scanner = find(a.getWindow().getDecorView(), ScannerView.class);
        Object[] two = {BarcodeFormat.QR_CODE, "A-1", 0.25f, 0.5f, BarcodeFormat.QR_CODE, "B-2", 0.75f, 0.5f};
        frame(two);
        scanner.setMaxNumCodesPerFrame(1);
        frame(two);
        assertEquals(Arrays.asList(2, 1), counts);
        scanner.setScanningHotSpotHeight(0.3f);
        frame(BarcodeFormat.QR_CODE, "TOP", 0.5f, 0.2f);
        frame(BarcodeFormat.QR_CODE, "MIDDLE", 0.5f, 0.5f);
        assertEquals(Arrays.asList(2, 1, 1), counts);
    }

    /** Draws the window, as Android does on each frame (the overlay places its buttons while drawing). */
    static void draw(Activity a, Canvas canvas) {
        a.getWindow().getDecorView().draw(canvas);
    }

    static Canvas canvas() {
        return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    }

    // The torch button turns the camera's flash to torch and back off.
    @Test
    public void torchButtonTurnsFlashOnAndOff() throws Exception {
        ScanActivity a = start();
        TorchButton torch = find(a.getWindow().getDecorView(), TorchButton.class);
        assertEquals(View.VISIBLE, torch.getVisibility());
        assertEquals("off", camera().getParameters().getFlashMode());
        torch.performClick();
        settle();
        assertEquals("torch", camera().getParameters().getFlashMode());
        torch.performClick();
        settle();
        assertEquals("off", camera().getParameters().getFlashMode());
    }

    // The switch button reopens the other camera, and back.
    @Test
    public void switchButtonReopensOtherCamera() throws Exception {
        ScanActivity a = start();
        Camera back = camera();
        draw(a, canvas());
        CameraSwitchButton switchButton = find(a.getWindow().getDecorView(), CameraSwitchButton.class);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        switchButton.performClick();
        settle();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ScannerView scanner = find(a.getWindow().getDecorView(), ScannerView.class);
        assertEquals(1, scanner.getCameraFacingDirection());
        assertTrue(switchButton.isEnabled());
        switchButton.performClick();
        settle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, scanner.getCameraFacingDirection());
    }

    // A zoom set on the scanner view reaches the camera's parameters.
    @Test
    public void zoomReachesCamera() throws Exception {
        ScanActivity a = start();
        ScannerView scanner = find(a.getWindow().getDecorView(), ScannerView.class);
        scanner.setZoom(0.5f);
        settle();
        assertEquals(2, camera().getParameters().getZoom());
        scanner.setZoom(3);
        settle();
        assertEquals(3, camera().getParameters().getZoom());
    }

    // A tap on the overlay sets the camera's focus area (a 0.25 square) at the tapped point; Camera1's
    // area runs from -1000 to 1000 with x along the portrait view's height.
    @Test
    public void tapSetsFocusArea() throws Exception {
        ScanActivity a = start();
        View overlay = find(a.getWindow().getDecorView(), ScanOverlayView.class);
        frame();
        assertEquals(new Rect(-250, -250, 250, 250), camera().getParameters().getFocusAreas().get(0).rect);
        // The camera finishes the focus run that the start requested.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        settle();
        long down = SystemClock.uptimeMillis();
        // A touch carries its point on the screen (raw) and in the view.
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        // Across the view's width the camera image may overhang both sides evenly: the middle stays the middle.
        float x = at[0] + overlay.getWidth() * 0.5f, y = at[1] + overlay.getHeight() * 0.75f;
        for (MotionEvent touch : new MotionEvent[] {MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0)}) {
            touch.offsetLocation(-at[0], -at[1]);
            overlay.dispatchTouchEvent(touch);
        }
        settle();
        frame();
        assertEquals(new Rect(250, -250, 750, 250), camera().getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    // On a device the scanner sits below the status bar; a tap focuses where it lands in the view.
    @Test
    public void tapBelowScreenTopFocusesTappedPoint() throws Exception {
        ScanActivity a = start();
        View overlay = find(a.getWindow().getDecorView(), ScanOverlayView.class);
        find(a.getWindow().getDecorView(), ScannerView.class).setTranslationY(overlay.getHeight() / 4f);
        frame();
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        settle();
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(down, down + 50 * action, action,
                    at[0] + overlay.getWidth() * 0.5f, at[1] + overlay.getHeight() * 0.75f, 0);
            touch.offsetLocation(-at[0], -at[1]);
            overlay.dispatchTouchEvent(touch);
        }
        settle();
        frame();
        assertEquals(new Rect(250, -250, 750, 250), camera().getParameters().getFocusAreas().get(0).rect);
    }

    // The device model picks its camera configurator, whose settings reach the camera.
    @Test
    public void deviceModelConfiguresCamera() throws Exception {
        ShadowBuild.setModel("SM-T320");
        start();
        Camera.Parameters p = camera().getParameters();
        assertEquals("disable", p.get("mce"));
        assertEquals("0", p.get("contrast"));
    }

    // The overlay draws its viewfinder; a decoded code is outlined in its place for a second.
    @Test
    public void overlayDrawsViewfinderAndMarksDecodedCode() throws Exception {
        ScanActivity a = start("NONE");
        final List<Integer> colors = new ArrayList<>();
        Canvas spy = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                colors.add(paint.getColor());
                super.drawPath(path, paint);
            }
        };
        draw(a, spy);
        assertFalse(colors.isEmpty());
        assertFalse(colors.contains(Color.GREEN));
        frame(code(BarcodeFormat.QR_CODE, "SEEN"));
        colors.clear();
        draw(a, spy);
        assertEquals(Arrays.asList(Color.GREEN), colors);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        colors.clear();
        draw(a, spy);
        assertFalse(colors.isEmpty());
        assertFalse(colors.contains(Color.GREEN));
    }

    // Text typed in the search bar reaches the listener (ScanActivity returns it).
    @Test
    public void searchBarTextReachesListener() {
        ScanActivity a = start("PROVIDER-QR-1");
        SearchBarView bar = find(a.getWindow().getDecorView(), SearchBarView.class);
        find(bar, EditText.class).setText("PROVIDER-QR-1");
        find(bar, Button.class).performClick();
        assertTrue(a.isFinishing());
        assertEquals("PROVIDER-QR-1", shadowOf(a).getResultIntent().getStringExtra("barcode"));
    }

    // The recognition runs under the unlicensed "Test" licence, so the notice shows when the camera starts.
    @Test
    public void unlicensedNoticeShows() {
        start();
        assertEquals("Belritra SDK test license. Requires internet access.", ShadowToast.getTextOfLatestToast());
    }
}
