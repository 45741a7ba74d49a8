package com.zentaro.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.engine.RecognitionThread;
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
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScanActivityTest {
    private ActivityController<ScanActivity> controller;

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
        ShadowCamera.clearCameraInfo();
    }

    private ScanActivity start(String... accepted) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        i.putExtra("barcodes", new ArrayList<>(Arrays.asList(accepted)));
        controller = Robolectric.buildActivity(ScanActivity.class, i).setup();
        ScanActivity a = controller.get();
        TextureView preview = find(a.getWindow().getDecorView(), TextureView.class);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        settle();
        return a;
    }

    static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(RecognitionThread.getInstance().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }

    static Camera camera() throws Exception {
        return (Camera) field(field(RecognitionThread.getInstance(), "camera"), "camera3");
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static void frame(BarcodeFormat format, String text) throws Exception {
        Camera cam = camera();
        Camera.Size s = cam.getParameters().getPreviewSize();
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        if (format != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, s.width / 2, s.height / 2);
            int x0 = (s.width - m.getWidth()) / 2, y0 = (s.height - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(y0 + y) * s.width + x0 + x] = 0;
        }
        shadowOf(cam).invokePreviewCallback(nv21);
        settle();
    }

    @Test
    public void qrFrameReturnsItsCode() throws Exception {
        ScanActivity a = start("PROVIDER-QR-1");
        assertNotNull(camera());
        frame(BarcodeFormat.QR_CODE, "PROVIDER-QR-1");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("PROVIDER-QR-1", shadowOf(a).getResultIntent().getStringExtra("barcode"));
    }
}
